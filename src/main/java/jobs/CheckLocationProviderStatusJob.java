package jobs;

import android.content.Intent;
import android.os.Bundle;
import app.ServiceContainer;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;
import app.jobs.ResultJob;

/**
 * Personal side: tells whether the named location provider is enabled.
 */
public class CheckLocationProviderStatusJob extends ResultJob {
    private final String provider;

    public CheckLocationProviderStatusJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(intent, handler, priority);
        provider = intent.getStringExtra("location.provider");
    }

    @Override
    protected Bundle computeResult() {
        final Bundle result = new Bundle();
        result.putBoolean("location.provider.status", ServiceContainer.getInstance().getLocationProvider().isProviderEnabled(provider));
        return result;
    }

    @Override
    protected String getJobName() {
        return "CheckLocationProviderStatusJob";
    }
}
