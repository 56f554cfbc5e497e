/*
 * Knox container variant whose password-and-lock and lock commands fail with
 * ERROR_IT_COMMAND_NOT_SUPPORTED instead of reaching DeviceLockHelper. Its class object also
 * serves as the monitor that KnoxContainer waits and notifies on.
 */
package container;

import android.content.Context;

import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.SecureCharValue;

import z.EmaException;

/**
 * Does not support setting a device password or locking the device
 */
public class NoCredentialContainer extends KnoxContainer {
    public NoCredentialContainer(Context context, int containerNumber, String containerFeature) throws EmaException {
        super(context, containerNumber, containerFeature);
    }


    @Override
    public void verifyCredential(SecureCharValue password, byte[] passwordRef) throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to set password and lock the device");
    }

    @Override
    public void releaseResources() throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to lock the device");
    }
}
