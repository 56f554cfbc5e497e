package app.jobs;

import android.content.Intent;

import app.ServiceContainer;

import logging.ReportLogger;

/**
 * Snoozes the reboot: cancels the pending reboot and shows the reboot notification again later.
 */
public class RebootSnoozeJob extends Job {

    private final int mRebootNotificationNumber;
    private final int mRebootNumber;
    private final String mRebootReason;

    public RebootSnoozeJob(Intent intent, CompletionHandler onCompletionHandler, JobPriority priority) {
        super(onCompletionHandler, priority);
        // Missing extras default to 1, so the first snooze of a reboot schedules notification
        // number 2.
        mRebootNotificationNumber = intent.getIntExtra("reboot.notification.number.key", 1);
        mRebootNumber = intent.getIntExtra("reboot.number.key", 1);
        mRebootReason = intent.getStringExtra("reboot.reason.key");
    }

	@Override
	protected void execute() {
		logger.log(ReportLogger.infoLevel, RebootSnoozeJob.class, "Snoozing Rebooting device");

        // The pending reboot is cancelled before the next notification is scheduled, so the reboot
        // does not run while the notification waits.
        ServiceContainer.getInstance().getJobScheduler().cancelPoll(JobType.REBOOT_JOB);

        JobRequest request = new JobRequest(JobType.REBOOT_NOTIFICATION_JOB);
        // Only the notification count grows with each snooze; the reboot number and reason are
        // passed on unchanged.
        request.putExtra("reboot.notification.number.key", mRebootNotificationNumber + 1);
        request.putExtra("reboot.number.key", mRebootNumber);
        request.putExtra("reboot.reason.key", mRebootReason);
        // show the notification again in 10 minutes
        ServiceContainer.getInstance().getJobScheduler().scheduleJob(request, 600000L);
	}

    @Override
    protected String getJobName() {
        return "RebootSnoozeJob";
    }
}
