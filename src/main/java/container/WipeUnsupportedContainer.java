/*
 * Knox container variant whose wipe command fails with ERROR_IT_COMMAND_NOT_SUPPORTED before any
 * restriction or security policy call, so factory reset is not enabled and nothing is wiped; every
 * other operation comes from KnoxContainer.
 */
package container;

import android.content.Context;

import com.garrobex.emalib.util.ErrorCode;

import z.EmaException;

/**
 * Does not support remote wipe
 */
public class WipeUnsupportedContainer extends KnoxContainer {
    public WipeUnsupportedContainer(Context context, int containerNumber, String containerFeature) throws EmaException {
        super(context, containerNumber, containerFeature);
    }

    @Override
    public void wipeDevice(boolean wipeWorkspaceOnly,
                           boolean disableMDMAdmin,
                           boolean disableAdmin,
                           String factoryResetCode) throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to wipe device data");
    }
}
