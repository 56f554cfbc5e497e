/*
 * Handles the command to install a hosted application. It loads the MACONFIG_DATA profile and goes
 * on only when that profile exists, has SSAM enabled and has an SSAM URL; it then passes the
 * command's application version id to the app manager and reports success. In every other case,
 * and when the app manager throws ApplicationException, the result carries an error message.
 */
package app.command;

import app.ServiceContainer;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.brarovia.mdm.v1.dto.CommandAppInstall;
import appmanager.ApplicationException;
import logging.ReportLogger;

/**
 * Command handler for App Install command
 */
public class InstallAppHandler extends CommandBase
{
    private final CommandAppInstall command;
    private final Db db;

    InstallAppHandler(final CommandAppInstall command, final Db db)
    {
        super(command.getUri());
        this.command = command;
        this.db = db;
    }

    @Override
    public String getCommandName()
    {
        return "InstallApplicationCommand";
    }

    @Override
    public CommandResult performCommand()
    {
        final CommandResult result = new CommandResult(this.command.getUri(), getCommandName());
        try
        {
            // The null check keeps a missing profile on the unsupported path, so it does not throw
            // here.
            MaConfigDataProfile profile = (MaConfigDataProfile) this.db.loadProfile(DbEnum.MACONFIG_DATA);
            if ((profile != null) && profile.isSsamEnabled() && profile.isSSAMUrlExist())
            {
                // markSuccess is reached only if this request returns without an
                // ApplicationException. The result does not report how the installation itself
                // turns out.
                ServiceContainer.getInstance().getAppManager().requestHostedAppInstall(this.command.getApplicationVersionId());
                InstallAppHandler.logger.log(ReportLogger.debugLevel, InstallAppHandler.class, String.format("SSAM started installation %s", this.command.getApplicationVersionId()));
                result.markSuccess();
            }
            else
            {
                InstallAppHandler.logger.log(ReportLogger.debugLevel, InstallAppHandler.class, "SSAM is not supported on device");
                result.markError("SSAM is not supported on device");
            }
        }
        catch (final ApplicationException e)
        {
            // The exception message becomes the error text. This path writes no log, unlike the
            // unsupported-device branch.
            result.markError(e.getMessage());
        }
        return result;
    }
}
