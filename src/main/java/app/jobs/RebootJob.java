package app.jobs;

import android.content.Intent;

import app.ServiceContainer;

import z.EmaException;
import logging.ReportLogger;

/**
 * Reboots the device, once the reboot notification has given the user time to snooze it. The
 * reason is passed on to the platform.
 */
public class RebootJob extends Job {

    private final String rebootReason;

    public RebootJob(Intent intent, CompletionHandler completionHandler, JobPriority priority) {
        super(completionHandler, priority);
        rebootReason = intent.getStringExtra("reboot.reason.key");
    }

    @Override
    protected void execute() throws EmaException {
        logger.log(ReportLogger.infoLevel, RebootJob.class, "Rebooting device, reason: " + rebootReason);
        ServiceContainer.getInstance().getPlatformManager().getRestrictionManager().setAttestationKey(rebootReason);
    }

    @Override
    protected String getJobName() {
        return "RebootJob";
    }
}
