/*
 * Starts a bug report for a generic command and reports it as still running. The log id taken from
 * the command's properties goes into the result extras, which CommandStatusMapper later reads back
 * under "logId". Depending on the management mode, the request either goes straight to the bound
 * service or is queued as a job.
 */
package app.command;

import android.os.RemoteException;

import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.CommandGeneric;
import com.brarovia.mdm.v1.dto.ConfigItem;

import logging.ReportLogger;

public class CreateBugReportHandler extends CommandBase {

	private final CommandGeneric command;
	private final String dpcMode;
	private final ReportLogger logger = ReportLogger.getInstance();

	CreateBugReportHandler(CommandGeneric command, final String dpcMode) {
		super(command.getUri());
		this.command = command;
		this.dpcMode = dpcMode;
	}

	/**
	 * Returns the value of the first "logId" item, or null if there is none, in which case null is
	 * both stored and sent on.
	 */
	private String findLogId() {
		for (ConfigItem item : command.getProperties().getItem()) {
			if ("logId".equals(item.getItemId()))
				return BDMIUtils.getItemValueString(item);
		}
		return null;
	}

	/**
	 * Passes the log id to the bound service's clearData. A RemoteException propagates out of
	 * performCommand.
	 */
	private void submitLogId() throws RemoteException {
		app.ServiceContainer
				.getInstance()
				.getServiceConnection()
				.getService()
				.clearData(
						findLogId()
				);
	}

	@Override
	public String getCommandName() {
		return "CreateBugReportCommand";
	}

	@Override
	public CommandResult performCommand() throws RemoteException {
		CommandResult result = new CommandResult(command.getUri(), getCommandName());
		putIdentifiers(result.getExtras(), command);
		//metadata
		result.getExtras().putString("logId", findLogId());

		logger.log(ReportLogger.INFO, CreateBugReportHandler.class, "Request bug report");

		// Both conditions must hold. equalsIgnoreCase returns false for a null dpcMode, so a
		// missing mode falls through to the scheduled job.
		if ("AFW_FULL_CONTROL".equalsIgnoreCase(dpcMode) && app.ServiceContainer.getInstance().getPlatformManager().isLegacyProfileOwnerFullControl()) {
			submitLogId();
		} else {
			app.ServiceContainer
					.getInstance()
					.getJobScheduler()
					.scheduleJob(new app.jobs.JobRequest(app.jobs.JobType.CREATE_BUG_REPORT_JOB));
		}

		// Marked RUNNING rather than success, because the report is only requested here and this
		// method does not wait for it to complete.
		result.setState(CommandResult.Status.RUNNING);
		return result;
	}
}
