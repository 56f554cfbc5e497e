/*
 * Stores the user's location-acceptance choice from an intent, then queues a device info poll,
 * cancels notification id 3 and tells the notification helper that profiles changed. The intent is
 * kept at construction and only read when computeResult runs.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

import com.garrobex.ema.service.persistence.GeoLocationProfile;

import logging.ReportLogger;

public class AcceptLocationJob extends ResultJob {
    /**
     * Kept whole so the extras are read at run time rather than copied at construction.
     */
    private final Intent intent;

    public AcceptLocationJob(Intent intent, CompletionHandler completionHandler, JobPriority priority) {
        super(intent, completionHandler, priority);

        this.intent = intent;
    }

    /**
     * Acts only when an "accept" extra exists. Its value must exactly match an AcceptState
     * constant name, or valueOf throws. Always returns null.
     */
    @Override
    protected Bundle computeResult() {
        final Bundle bundle = intent.getExtras();

        if (null != bundle && bundle.containsKey("accept")) {
            logger.log(ReportLogger.debugLevel, AcceptLocationJob.class,
                    "Store \"" + bundle.getString("accept") + "\" state to location profile");

            // The same "accept" string is both logged and turned into the enum constant, so what
            // is logged always matches what is stored.
            ServiceContainer.getInstance().getLocationTracker().setAcceptance(
                    GeoLocationProfile.AcceptState.valueOf(bundle.getString("accept")));

            // Queue a device info poll.
            ServiceContainer.getInstance().getJobScheduler().scheduleJob(new JobRequest(JobType.DEVICE_INFO_POLL));

            // Runs only after the acceptance is stored and the poll queued, with a null tag and id
            // 3.
            ServiceContainer.getInstance().getPlatformManager().getNotifier().cancelNotification(null, 3);

            ServiceContainer.getInstance().getNotificationHelper().onProfilesChanged();
        }

        return null;
    }

    @Override
    protected String getJobName() {
        return "AcceptLocationJob";
    }
}
