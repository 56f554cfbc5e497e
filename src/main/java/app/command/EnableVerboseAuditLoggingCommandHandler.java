/*
 * Handles the command that turns on verbose audit logging. It reads an optional "time" property as
 * the expiry value, starts platform audit logging on some devices, and then asks the audit log
 * manager to enable verbose logging with that value. If enabling fails, the result is an error
 * carrying the IT-command failure code.
 */
package app.command;

import android.os.Build;
import android.os.RemoteException;

import app.ServiceContainer;

import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mdm.v1.dto.CommandGeneric;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemList;

import logging.ReportLogger;

public class EnableVerboseAuditLoggingCommandHandler extends CommandBase {
    protected final CommandGeneric command;

    EnableVerboseAuditLoggingCommandHandler(CommandGeneric c) {
        super(c.getUri());
        this.command = c;
    }

    @Override
    public String getCommandName() {
        return "EnableVerboseAuditLoggingCommand";
    }

    @Override
    public CommandResult performCommand() throws RemoteException {
        CommandResult result = new CommandResult(this.command.getUri(), this.getCommandName());
        ItemList props = this.command.getProperties();
        // This stays 0 when there are no properties or none has the id "time", and that 0 is
        // passed on as the expiry unchanged.
        long expiryTimestamp = 0;
        if (props != null && !props.getItem().isEmpty()) {
            for (final ConfigItem item : props.getItem()) {
                if (item.getItemId().equals("time")) {
                    // Only the first "time" item is used. A value that is not a decimal long makes
                    // Long.parseLong throw NumberFormatException, which this method does not
                    // catch, so it propagates to the caller.
                    expiryTimestamp = Long.parseLong(BDMIUtils.getItemValueString(item));
                    logger.log(ReportLogger.debugLevel, EnableVerboseAuditLoggingCommandHandler.class, "Found the duration in command. " + expiryTimestamp);
                    break;
                }
            }
        }
        // AFW full control devices below Android 11 that support verbose logging also apply the duration to the audit logger
        if ("AFW_FULL_CONTROL".equals(ServiceContainer.getInstance().getDb().getActivationType())
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && ServiceContainer.getInstance().getPlatformManager().supportsKnoxAuditLogging()) {
            ServiceContainer.getInstance().getPlatformManager().startAuditLogging();
        }

        // Verbose logging is requested whether or not audit logging was started above.
        if (!ServiceContainer.getInstance().getAuditLogManager().enableVerboseLogging(expiryTimestamp)) {
            // fail to set verbose mode
            logger.log(ReportLogger.errorLevel, EnableVerboseAuditLoggingCommandHandler.class, "Failed to enable NIAP verbose logging level");
            result.markErrorWithCode(ErrorCode.ERROR_IT_COMMAND_FAILS.getValue(), "Failed to enable NIAP verbose logging level");
        }
        else {
            result.markSuccess();
        }

        return result;
    }
}
