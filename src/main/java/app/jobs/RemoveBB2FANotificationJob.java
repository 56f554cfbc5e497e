package app.jobs;

import app.notification.NotificationHelper;

public class RemoveBB2FANotificationJob extends Job {

    private final NotificationHelper notifier;

    public RemoveBB2FANotificationJob(NotificationHelper notifier, CompletionHandler onCompletionHandler, JobPriority priority) {
        super(onCompletionHandler, priority);
        this.notifier = notifier;
    }

    @Override
    protected void execute() {
        // Removes only the notification with id 2, through the helper passed in.
        notifier.cancelNotification(2);
    }

    @Override
    protected String getJobName() {
        return "RemoveBB2FANotificationJob";
    }
}
