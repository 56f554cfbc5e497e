/*
 * Wipes the device on a server request. It sets the wiping flag, cancels all polls and reports
 * success to the server before acting. It then builds the three wipe options from the command and,
 * for the two work-profile activation types, widens them with local policy. On full control below
 * Android R, the options go to a separate service over a binder and the command returns; otherwise
 * the restriction manager performs the wipe.
 */
package app.command;

import android.os.Build;
import android.os.RemoteException;

import app.ServiceContainer;
import app.device2.NetworkException;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.CommandDeviceWipe;
import com.brarovia.mdm.v1.dto.CommandStatus;

import z.EmaException;
import logging.ReportLogger;

public class WipeCommand extends CommandBase {

    private final CommandDeviceWipe command;
    private final Db database;

    WipeCommand(CommandDeviceWipe command, Db database) {
        super(command.getUri());
        this.command = command;
        this.database = database;
    }

    @Override
    public String getCommandName() {
        return "WipeCommand";
    }

    /**
     * Reports code 0 with "success" for this command's uri. Network and MDM failures are only
     * logged, so the wipe continues.
     */
    private void sendWipeStatus() {

        try {
            CommandStatus status = new CommandStatus();
            status.setCode(0);
            status.setMessage("success");
            ServiceContainer.getInstance().getMdmFactory().getInterface().reportCommandStatus(uri, status);
        } catch (NetworkException | MdmException e) {
            logger.logException(e);
        }
    }

    @Override
    public CommandResult performCommand() {
        CommandResult response = new CommandResult(command.getUri(), getCommandName());
        // The response starts as an error and no path marks it successful; an EmaException only
        // replaces the message.
        response.markError("command failed");

        try {
            boolean wipeSDCard = false;
            boolean disableResetProtect = false;
            boolean preserveDataPlan = false;

            BDMIUtils.setIsWiping(true);
            ServiceContainer.getInstance().getJobScheduler().cancelAllPolls();
            sendWipeStatus();

            // These Boolean getters may return null, which counts as false.
            if (command.isSdcard() != null && command.isSdcard()) {
                wipeSDCard = true;
            }
            if (command.isResetProtect() != null && command.isResetProtect()) {
                disableResetProtect = true;
            }
            if (command.isPreserveDataPlan() != null && command.isPreserveDataPlan()) {
                preserveDataPlan = true;
            }



            if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(database.getActivationType())
                    || "AFW_FULL_CONTROL".equalsIgnoreCase(database.getActivationType())) {
                // Local policy can only turn an option on. A true from the command is kept and
                // skips the query.
                if (!wipeSDCard) {
                    wipeSDCard = ServiceContainer.getInstance().getPolicyApplier().shouldWipeExternalStorage();
                }
                if (!disableResetProtect) {
                    disableResetProtect = ServiceContainer.getInstance().getFactoryResetProtectionHandler().shouldRemoveResetProtection();
                }
            }

            if ("AFW_FULL_CONTROL".equalsIgnoreCase(database.getActivationType())
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                try {
                    ServiceContainer.getInstance().getServiceConnection().getService().setFlags(wipeSDCard, disableResetProtect, preserveDataPlan);
                    logger.log(ReportLogger.debugLevel, WipeCommand.class, "Wipe redirected to DO");
                    // This return leaves the wiping flag set. A RemoteException instead falls
                    // through to clear the flag without wiping locally.
                    return response;
                } catch (RemoteException e) {
                    logger.logException(e);
                }
            } else {
                ServiceContainer.getInstance().getPlatformManager().getRestrictionManager().wipeDevice(wipeSDCard, disableResetProtect, preserveDataPlan, null);
            }

            BDMIUtils.setIsWiping(false);
        } catch (EmaException e) {
            response.markError(e.getMessage());
            logger.logException(e);
            BDMIUtils.setIsWiping(false);
        }

        return response;
    }
}
