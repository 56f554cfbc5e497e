/*
 * Cancels the notification with id 2 through the notifier supplied at construction; the job has no
 * other effect.
 */
package app.jobs;

import notifications.Notifier;

public class RemoveBB2FANotificationJob extends Job {

    private final Notifier notifier;

    public RemoveBB2FANotificationJob(Notifier notifier, CompletionHandler onCompletionHandler, JobPriority priority) {
        super(onCompletionHandler, priority);
        this.notifier = notifier;
    }

    @Override
    protected void execute() {
        notifier.cancelNotification(2);
    }

    @Override
    protected String getJobName() {
        return "RemoveBB2FANotificationJob";
    }
}
