package app.jobs;

import android.content.Intent;

import app.ServiceContainer;

/**
 * FCM told of a newly assigned app: the apps-assigned notification is shown with the message data.
 */
public class FcmShowNewAssignedAppNotificationJob extends Job {

    private final Intent intent;

    public FcmShowNewAssignedAppNotificationJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
        this.intent = intent;
    }

    @Override
    protected void execute() {
        ServiceContainer.getInstance().getNotificationHelper().showAppsAssignedNotification(intent.getExtras());
    }

    @Override
    protected String getJobName() {
        return "FcmShowNewAssignedAppNotificationJob";
    }
}
