package app.jobs;

import android.content.Intent;
import app.ServiceContainer;

/**
 * Sends the app feedback that an app asked to be delivered at once.
 */
public class SendImmediateAppFeedbackJob extends Job {
    private final String packageName;

    public SendImmediateAppFeedbackJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
        packageName = intent.getStringExtra("immediatePackageName");
    }

    @Override
    protected void execute() {
        ServiceContainer.getInstance().getAppManager().sendAppConfigStatus(packageName);
    }

    @Override
    protected String getJobName() {
        return "SendImmediateAppFeedbackJob";
    }
}
