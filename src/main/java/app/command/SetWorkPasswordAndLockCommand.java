/*
 * Stores a server-sent work-space password with a token taken from the command or, failing that,
 * from local storage, through the platform restriction manager. When no token is sent and the
 * device is not yet secure, the command asks for a retry instead of reading the stored token. The
 * password's characters are wiped in the finally block on every path.
 */
package app.command;

import android.text.TextUtils;
import android.util.Base64;

import app.ServiceContainer;
import com.garrobex.emalib.util.SecureCharValue;
import com.brarovia.mdm.v1.dto.CommandSetWorkPasswordAndLock;
import com.brarovia.mdm.v1.dto.PerimeterPasswordInfo;

import z.EmaException;
import logging.ReportLogger;

public class SetWorkPasswordAndLockCommand extends CommandBase {

    private final CommandSetWorkPasswordAndLock command;

    SetWorkPasswordAndLockCommand(CommandSetWorkPasswordAndLock command) {
        super(command.getUri());
        this.command = command;
    }

    @Override
    public String getCommandName() {
        return "SetWorkspacePasswordAndLockCommand";
    }

    @Override
    public CommandResult performCommand() {
        CommandResult response = new CommandResult(command.getUri(), getCommandName());
        SecureCharValue secureCharValue = null;
        try {
            byte[] pkdf = null;

            PerimeterPasswordInfo passwordInfo = command.getPerimeterPasswordInfo();
            String pkdfValue = passwordInfo != null ? passwordInfo.getPkdfValue() : null;

            if (!TextUtils.isEmpty(pkdfValue)) {
                logger.log(ReportLogger.debugLevel, SetWorkPasswordAndLockCommand.class, "Server provided password token");
                pkdf = Base64.decode(pkdfValue, Base64.URL_SAFE);
            } else {

                // The local token is read only once the user state checker reports the device
                // secure. Before that, the command returns RETRY without touching the password, so
                // the finally block finds a null holder.
                if (!ServiceContainer.getInstance().getUserStateChecker().isDeviceSecure()) {
                    logger.log(ReportLogger.warningLevel, SetWorkPasswordAndLockCommand.class, "Cannot set password (token is stored in CES) while in direct boot mode");
                    response.setState(CommandResult.Status.RETRY);
                    return response;
                }

                logger.log(ReportLogger.debugLevel, SetWorkPasswordAndLockCommand.class, "Server did not provide password token, looking for local token");
                pkdf = ServiceContainer.getInstance().getAuthHelper().loadWorkspaceToken();
            }

            secureCharValue = new SecureCharValue(command.getPassword().toCharArray());

            // Success is marked only if storeCredential returns without an EmaException. Any such
            // exception becomes an error carrying its message.
            ServiceContainer.getInstance().getPlatformManager().getRestrictionManager().storeCredential(secureCharValue, pkdf);
            response.markSuccess();
        } catch (EmaException e) {
            logger.logException(e);
            response.markError(e.getMessage());
        } finally {
            if (secureCharValue != null) {
                secureCharValue.wipe();
            }
        }

        return response;
    }
}
