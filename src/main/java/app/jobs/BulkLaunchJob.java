package app.jobs;

import android.content.Context;
import android.content.Intent;
import app.ServiceContainer;

/**
 * Knox bulk enrollment asked to launch the client: opens its launcher screen.
 */
public class BulkLaunchJob extends Job {

    public BulkLaunchJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected void execute() {
        final Context context = ServiceContainer.getInstance().getContext();
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }

    @Override
    protected String getJobName() {
        return "BulkLaunchJob";
    }
}
