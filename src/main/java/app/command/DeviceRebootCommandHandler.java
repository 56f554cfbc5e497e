/*
 * Handles the reboot command without rebooting directly: it schedules a reboot notification job
 * that carries a reason string, then reports the command as still running.
 */
package app.command;

import app.ServiceContainer;
import app.jobs.JobRequest;
import app.jobs.JobType;

import com.brarovia.mdm.v1.dto.CommandGeneric;

import logging.ReportLogger;

public class DeviceRebootCommandHandler extends CommandBase {
	private final CommandGeneric command;

	DeviceRebootCommandHandler(CommandGeneric command) {
		super(command.getUri());
		this.command = command;
	}

	@Override
	public String getCommandName() {
		return "DeviceRebootCommand";
	}

	@Override
	public CommandResult performCommand() {
		CommandResult commandResult = new CommandResult(command.getUri(), getCommandName());
		putIdentifiers(commandResult.getExtras(), command);

		logger.log(ReportLogger.debugLevel, DeviceRebootCommandHandler.class, "Execute DeviceRebootCommand");
		JobRequest jobRequest = new JobRequest(JobType.REBOOT_NOTIFICATION_JOB);
		jobRequest.putExtra("reboot.reason.key", "Reboot IT command comes");
		ServiceContainer.getInstance().getJobScheduler().scheduleJob(jobRequest);

		// The result is left RUNNING rather than marked successful, since only a job has been
		// queued at this point. Nothing here catches a failure from scheduling, so such a failure
		// propagates to the caller.
		commandResult.setState(CommandResult.Status.RUNNING);
		return commandResult;
	}
}
