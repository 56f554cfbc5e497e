/*
 * Applies a server-sent device password together with a token that is either decoded from the
 * command or loaded from local storage. For the "AFW_FULL_CONTROL" space type, the password and
 * token go to the admin service over a binder call, and the returned bundle decides success. For
 * any other type, the platform restriction manager verifies them. The password's characters sit in
 * a wipeable holder that the finally block clears on every exit path.
 */
package app.command;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import app.ServiceContainer;
import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.SecureCharValue;
import com.brarovia.mdm.v1.dto.CommandSetPasswordAndLock;
import com.brarovia.mdm.v1.dto.PerimeterPasswordInfo;

import z.EmaException;
import logging.ReportLogger;

public class SetPasswordAndLockCommand extends CommandBase {

    private final PlatformManager platformManager;
    private final CommandSetPasswordAndLock command;
    private final DeviceAdminServiceBinder adminService;
    /**
     * Compared case-insensitively with "AFW_FULL_CONTROL" to choose the admin-service path over
     * the restriction manager.
     */
    private final String spaceType;

    SetPasswordAndLockCommand(CommandSetPasswordAndLock command, PlatformManager platformManager, DeviceAdminServiceBinder adminService, String spaceType) {
        super(command.getUri());
        this.command = command;
        this.platformManager = platformManager;
        this.adminService = adminService;
        this.spaceType = spaceType;
    }

    @Override
    public String getCommandName() {
        return "SetPasswordAndLockCommand";
    }

    @Override
    public CommandResult performCommand() {
        CommandResult response = new CommandResult(command.getUri(), getCommandName());
        SecureCharValue secureCharValue = null;

        try {
            byte[] pkdf;
            PerimeterPasswordInfo passwordInfo = command.getPerimeterPasswordInfo();
            // A missing perimeter info and an empty token value both lead to the local token
            // branch.
            String pkdfValue = passwordInfo != null ? passwordInfo.getPkdfValue() : null;

            if (!TextUtils.isEmpty(pkdfValue)) {
                logger.log(ReportLogger.debugLevel, SetPasswordAndLockCommand.class, "Server provided device password token");
                // Decodes with the URL-safe Base64 alphabet, so the server's value must use '-'
                // and '_' rather than '+' and '/'.
                pkdf = Base64.decode(pkdfValue, Base64.URL_SAFE);
            } else {
                logger.log(ReportLogger.debugLevel, SetPasswordAndLockCommand.class, "Server did not provide device password token. Attempting to get local token");
                pkdf = ServiceContainer.getInstance().getAuthHelper().loadDeviceToken();
            }
            // Starts true because the restriction-manager path reports failure only by throwing,
            // so reaching the end of that path means success.
            boolean success = true;

            secureCharValue = new SecureCharValue(command.getPassword().toCharArray());
            if ("AFW_FULL_CONTROL".equalsIgnoreCase(spaceType)) {
                Bundle bundle = adminService.getService().verifyPassword(secureCharValue.getChars(), pkdf);
                int resultCode = bundle.getInt("PersonalResultCode");
                // Any nonzero code, for example 1, marks an error and clears success, so the
                // markSuccess below is skipped.
                if (resultCode != 0) {
                    response.markError("Unable to set device password");
                    success = false;
                }
            } else {
                platformManager.getRestrictionManager().verifyCredential(secureCharValue, pkdf);
            }

            if (success) {
                response.markSuccess();
            }

        } catch (EmaException | RemoteException e) {
            logger.logException(e);
            response.markError(e.getMessage());
        } finally {
            // The holder is still null if the failure came before it was created, for example
            // while loading the token.
            if (secureCharValue != null) {
                secureCharValue.wipe();
            }
        }

        return response;
    }

}
