package location;

import util.PlatformCompat;
import app.jobs.ResultReceiverJob;
import android.content.Intent;
import android.os.Bundle;
import app.ServiceContainer;
import app.config.PermissionDeclinedException;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;

/**
 * Personal side: answers with the last known location of the named provider.
 */
public class RequestCachedLocationJob extends ResultReceiverJob {
    private final String provider;

    public RequestCachedLocationJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()), handler, priority);
        provider = intent.getStringExtra("location.provider");
    }

    @Override
    protected Bundle buildResult() throws PermissionDeclinedException {
        final Bundle result = new Bundle();
        result.putParcelable("location.value", ServiceContainer.getInstance().getLocationProvider().getLastKnownLocation(provider));
        return result;
    }

    @Override
    protected String getJobName() {
        return "RequestCachedLocationJob";
    }
}
