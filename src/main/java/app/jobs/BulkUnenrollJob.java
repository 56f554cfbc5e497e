package app.jobs;

import android.content.Intent;
import app.ServiceContainer;
import enrollment.BulkEnrollmentHandler;

/**
 * A bulk enrollment ended without activation: broadcasts the Knox UNENROLL intent with the app secret.
 */
public class BulkUnenrollJob extends Job {

    private final Intent intent;

    public BulkUnenrollJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
        this.intent = intent;
    }

    @Override
    protected boolean canRun() {
        // Sent when a bulk enrollment ends without activation.
        return !hasFailedUpgrade();
    }

    @Override
    protected void execute() {
        final ServiceContainer container = ServiceContainer.getInstance();
        new BulkEnrollmentHandler(container.getDb(), container.getPlatformManager()).sendUnenroll(intent);
    }

    @Override
    protected String getJobName() {
        return "BulkUnenrollJob";
    }
}
