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
 * Personal side: answers with a current device location from GPS and/or network.
 */
public class RequestDeviceLocationJob extends ResultReceiverJob {
    private final boolean useGps;
    private final boolean useNetwork;

    public RequestDeviceLocationJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()), handler, priority);
        useGps = intent.getBooleanExtra("location.use.gps", false);
        useNetwork = intent.getBooleanExtra("location.use.network", false);
    }

    @Override
    protected Bundle buildResult() throws PermissionDeclinedException {
        final Bundle result = new Bundle();
        result.putParcelable("location.value", ServiceContainer.getInstance().getLocationProvider().getLocation(useGps, useNetwork));
        return result;
    }

    @Override
    protected String getJobName() {
        return "RequestDeviceLocationJob";
    }
}
