package app.jobs;

import android.content.Intent;
import app.ServiceContainer;
import enrollment.BulkEnrollmentHandler;

/**
 * Knox bulk enrollment asked to launch the client: stores the UMC launch data and opens the splash screen.
 */
public class BulkLaunchJob extends Job {

    private final Intent intent;

    public BulkLaunchJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
        this.intent = intent;
    }

    @Override
    protected boolean canRun() {
        // Knox launches the client before it is activated.
        return !hasFailedUpgrade();
    }

    @Override
    protected void execute() {
        final ServiceContainer container = ServiceContainer.getInstance();
        new BulkEnrollmentHandler(container.getDb(), container.getPlatformManager()).handleBulkEnrollment(intent);
    }

    @Override
    protected String getJobName() {
        return "BulkLaunchJob";
    }
}
