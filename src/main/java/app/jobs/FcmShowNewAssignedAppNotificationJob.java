package app.jobs;

import android.content.Intent;

/**
 * FCM told of a newly assigned app: refresh the app list so it shows as new.
 */
public class FcmShowNewAssignedAppNotificationJob extends Job {

    public FcmShowNewAssignedAppNotificationJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected void execute() {
        jobScheduler.schedulePoll(JobType.APPLICATION_CHANGE_POLL);
    }

    @Override
    protected String getJobName() {
        return "FcmShowNewAssignedAppNotificationJob";
    }
}
