/*
 * Records how many reboot notifications and reboots are required, tells the user a reboot is
 * needed, and schedules the reboot job one minute later with the same reason. It runs only when no
 * upgrade has failed, policy allows, and the device is activated.
 */
package app.jobs;

import android.content.Intent;

import app.ServiceContainer;
import state.ActivationState;

import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import logging.ReportLogger;

public class RebootNotificationJob extends Job {
    private final int rebootNotificationNumber;
    private final int rebootNumber;
    private final String rebootReason;

    public RebootNotificationJob(Intent intent, CompletionHandler handler, JobPriority priority) {
        super(handler, priority);
        // Both counts default to 1 when the extras are absent. The reason may be null.
        rebootNotificationNumber = intent.getIntExtra("reboot.notification.number.key", 1);
        rebootNumber = intent.getIntExtra("reboot.number.key", 1);
        rebootReason = intent.getStringExtra("reboot.reason.key");
    }

    @Override
    protected boolean canRun() {
        // hasFailedUpgrade is checked first, so the policy and activation checks are skipped once
        // an upgrade has failed.
        return !hasFailedUpgrade() && checkPolicy() && getActivationStatus2().equals(ActivationState.ACTIVATED);
    }

    @Override
    protected void execute() {
        logger.log(ReportLogger.INFO, RebootNotificationJob.class, "Reboot notification job - notification number: " + rebootNotificationNumber);

        final DirectBootProfile directBootProfile = (DirectBootProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA);
        // Without a direct boot profile, the counts are not persisted, but the reboot notification
        // and the reboot scheduling still happen.
        if (directBootProfile != null) {
            directBootProfile.setRebootRequiredCount(rebootNumber);
            directBootProfile.setRebootNotificationRequiredCount(rebootNotificationNumber);
            ServiceContainer.getInstance().getDb().saveProfile(directBootProfile);
        }
        // The notification receives both counts and the reason exactly as read from the intent,
        // whether or not they were persisted above.
        ServiceContainer.getInstance().getNotificationHelper().onRebootRequired(rebootNotificationNumber, rebootNumber, rebootReason);

        final JobRequest rebootJobPayload = new JobRequest(JobType.REBOOT_JOB);
        // The reason is passed on under the same key this job read it from.
        rebootJobPayload.putExtra("reboot.reason.key", rebootReason);
        // 60000 ms is a one-minute delay before the reboot job.
        ServiceContainer.getInstance().getJobScheduler().scheduleJob(rebootJobPayload, 60000L);
    }

    @Override
    protected String getJobName() {
        return "RebootNotificationJob";
    }
}
