/*
 * Turns JobRequests into service PendingIntents aimed at one fixed receiver component, then either
 * fires them at once or hands them to the ActivityLauncher as alarms on the elapsed-realtime
 * clock. buildPendingIntent is the one place the intent is built, so scheduling and cancelling a
 * type produce matching PendingIntents, and cancelPoll can remove an alarm set earlier. Fixed sets
 * of poll types drive batch scheduling through DEFAULT_POLLS and batch cancelling through
 * ALL_POLLS.
 */
package app.jobs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Map;

import app.config.ActivityLauncher;
import logging.ReportLogger;

/**
 * A class for scheduling background actions in the future.  Use this class to schedule
 * new poll events, or cancel poll events.
 */
public class JobScheduler {
    /**
     * Public set of poll types for callers outside this class; SEND_GPS_POLL here is not in
     * ALL_POLLS, so cancelAllPolls leaves it alone.
     */
    public static final EnumSet<JobType> CORE_POLLS = EnumSet.of(
            JobType.COMMAND_POLL,
            JobType.SEND_GPS_POLL,
            JobType.CHECK_FOR_COMPLIANCE_POLL);

    /**
     * Every type here is also in ALL_POLLS, so cancelAllPolls also cancels each poll started by
     * scheduleDefaultPolls.
     */
    private static final EnumSet<JobType> DEFAULT_POLLS =
            EnumSet.of(
                    JobType.COMMAND_POLL,
                    JobType.DEVICE_INFO_POLL,
                    JobType.CHECK_FOR_COMPLIANCE_POLL,
                    JobType.PLAY_SERVICES_UPDATE_NAG_POLL,
                    JobType.PLAY_STORE_UPDATE_NAG_POLL,
                    JobType.FCM_REGISTER_POLL,
                    JobType.APPLICATION_CHANGE_POLL,
                    JobType.SEND_APP_FEEDBACK_POLL,
                    JobType.SEND_APP_RESTRICTIONS_CHANGED_POLL);

    /**
     * Poll types that cancelAllPolls cancels one by one; a poll type missing from this set keeps
     * any pending alarm.
     */
    private static final EnumSet<JobType> ALL_POLLS = EnumSet.of(
            JobType.APPS_PROCESS_POLL,
            JobType.CERT_INSTALL_NAG_POLL,
            JobType.CERT_STORE_STATE_POLL,
            JobType.CHECK_FOR_COMPLIANCE_POLL,
            JobType.CLEAN_UP_POLL,
            JobType.COMMAND_POLL,
            JobType.DEVICE_INFO_POLL,
            JobType.IT_POLICY_REGULATION_NAG_POLL,
            JobType.PLAY_SERVICES_UPDATE_NAG_POLL,
            JobType.PLAY_STORE_UPDATE_NAG_POLL,
            JobType.SCEP_RECONCILIATION,
            JobType.AUDIT_LOG_REPORT_POLL,
            JobType.AUDIT_LOG_RETRIEVE_POLL,
            JobType.APPLICATION_CHANGE_POLL,
            JobType.FCM_REGISTER_POLL,
            JobType.RE_AUTH_GOOGLE_ACCOUNT_POLL,
            JobType.RETRIEVE_SECURITY_LOGS_POLL,
            JobType.SEND_APP_FEEDBACK_POLL,
            JobType.SEND_APP_RESTRICTIONS_CHANGED_POLL,
            JobType.NOTIFY_USER_FOR_DYNAMICS_MIGRATION_POLL);

    private final ActivityLauncher activityLauncher;
    private final ReportLogger logger = ReportLogger.getInstance();
    private final String receiverClass;
    private final String packageName;

    public JobScheduler(String receiverClass, String packageName,
                        ActivityLauncher activityLauncher) {
        this.receiverClass = receiverClass;
        this.packageName = packageName;
        this.activityLauncher = activityLauncher;
    }

    public void scheduleDefaultPolls() {
        schedulePolls(DEFAULT_POLLS);
    }

    /**
     * EnumSet iterates in enum ordinal order, and each type is fired immediately with a fresh
     * JobRequest that carries no extras.
     */
    public void schedulePolls(EnumSet<JobType> pollTypes) {
        for (JobType pollType : pollTypes) {
            scheduleJob(new JobRequest(pollType));
        }
    }

    /**
     * A wait of zero or less runs the poll now instead of setting an alarm.
     */
    public void schedulePollIn(JobType pollType, long waitTimeMilliseconds) {
        scheduleJob(new JobRequest(pollType), waitTimeMilliseconds);
    }

    public void schedulePoll(JobType pollType) {
        scheduleJob(new JobRequest(pollType));
    }

    /**
     * Schedule a job for execution.
     */
    public void scheduleJob(JobRequest jobPayload, long waitTimeMilliseconds) {
        // elapsedRealtime counts from boot, so the alarm time does not move with wall-clock
        // changes. For example, 90000 ms logs "starting poll in: 90 seconds", and 1400 ms rounds
        // to 1 second.
        if (waitTimeMilliseconds > 0) {
            long alarmBoot = SystemClock.elapsedRealtime() + waitTimeMilliseconds;
            PendingIntent alarmIntent = buildPendingIntent(jobPayload);
            activityLauncher.scheduleAlarm(alarmBoot, alarmIntent);
            logPoll("starting poll in: " + Math.round(waitTimeMilliseconds / 1000.0) + " seconds", jobPayload);
        } else {
            // An immediate job is fired through the same PendingIntent an alarm would use. A
            // CanceledException is logged and swallowed, so the caller is not told the job did not
            // start.
            try {
                PendingIntent pending = buildPendingIntent(jobPayload);
                pending.send();
                logPoll("starting poll now", jobPayload);
            } catch (PendingIntent.CanceledException e) {
                logger.logException(e);
            }
        }
    }

    /**
     * Schedule a job for immediate execution.
     */
    public void scheduleJob(JobRequest jobPayload) {
        // A wait of 0 takes the send-now branch of the method above.
        scheduleJob(jobPayload, 0);
    }

    public void cancelAllPolls() {
        for (JobType pollType : ALL_POLLS) {
            cancelPoll(pollType);
        }
    }

    /**
     * Cancelling works because the rebuilt PendingIntent matches the scheduled one by request
     * code, action, component and data; extras play no part in that match.
     */
    public void cancelPoll(JobType pollType) {
        activityLauncher.cancelAlarm(buildPendingIntent(new JobRequest(pollType)));
    }

    /**
     * Returns a PendingIntent for scheduling polls.  The same PendingIntent allows
     * pending polls to be cancelled.
     */
    public PendingIntent buildPendingIntent(JobRequest jobPayload) {
        // The IntentType extra carries the enum's toString, while the intent action comes from
        // getActionName, so a receiver can tell the job type either way.
        String actionName = jobPayload.getJobType().toString();
        Intent intent = new Intent(jobPayload.getJobType().getActionName());

        intent.setComponent(new ComponentName(packageName, receiverClass));
        intent.putExtra("IntentType", actionName);
        intent.setData(jobPayload.getUri());

        // Order matters: Bundle is tested before Parcelable, and String, Integer and Boolean
        // before Serializable, so each value gets its most specific putExtra overload. A null
        // value or a value of any other type is dropped without notice.
        if (jobPayload.hasExtras()) {
            for(Map.Entry<String,Object> extraData : jobPayload.getExtraEntries()) {
                Object object = extraData.getValue();
                if(object instanceof String) {
                    intent.putExtra(extraData.getKey(), (String)object);
                } else if( object instanceof Integer) {
                    intent.putExtra(extraData.getKey(), (Integer)object);
                } else if( object instanceof Boolean) {
                    intent.putExtra(extraData.getKey(), (Boolean)object);
                } else if( object instanceof Bundle) {
                    intent.putExtra(extraData.getKey(), (Bundle)object);
                } else if( object instanceof Parcelable) {
                    intent.putExtra(extraData.getKey(), (Parcelable)object);
                } else if( object instanceof Serializable) {
                    intent.putExtra(extraData.getKey(), (Serializable)object);
                }
            }

        }

        // The request code is the type's ordinal, so there is one PendingIntent per job type.
        // FLAG_UPDATE_CURRENT makes a later request for the same type replace the extras of an
        // earlier one that is still pending. Reordering JobType changes these codes.
        return activityLauncher.createServicePendingIntent(jobPayload.getJobType().ordinal(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * This produces verbose lines such as "[COMMAND_POLL]: starting poll now".
     */
    protected void logPoll(String message, JobRequest jobPayload) {
        String text = "[" + jobPayload.getJobType().toString() + "]: " + message;

        logger.log(ReportLogger.verboseLevel, JobScheduler.class, text);
    }
}
