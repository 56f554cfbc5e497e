package playservices;

import android.content.Intent;
import android.os.Bundle;
import app.ServiceContainer;
import app.jobs.JobPriority;
import app.jobs.ResultJob;

/**
 * Personal side: lets Google Play services update again.
 */
public class RestorePlayServicesUpdatesJob extends ResultJob {

    public RestorePlayServicesUpdatesJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(intent, handler, priority);
    }

    @Override
    protected Bundle computeResult() {
        final Bundle result = new Bundle();
        ServiceContainer.getInstance().getPlatformManager().getApplicationManager().enableApp("com.google.android.gms");
        return result;
    }

    @Override
    protected String getJobName() {
        return "RestorePlayServicesUpdatesJob";
    }
}
