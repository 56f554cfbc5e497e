package location;

import util.PlatformCompat;
import app.jobs.ResultReceiverJob;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import app.ServiceContainer;
import app.config.PermissionDeclinedException;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;
import app.jobs.JobRequest;
import app.jobs.JobType;

/**
 * Personal side: starts location updates that the location history collection saves.
 */
public class StartCollectLocationJob extends ResultReceiverJob {
    private final boolean useNetwork;
    private final long minTime;
    private final float minDistance;

    public StartCollectLocationJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()), handler, priority);
        useNetwork = intent.getBooleanExtra("location.network.usage", false);
        minTime = intent.getLongExtra("location.min.time", 0L);
        minDistance = intent.getFloatExtra("location.min.distance", 0f);
    }

    /** The same pending intent starts and stops the updates, so that the stop finds the request. */
    public static PendingIntent collectIntent() {
        return ServiceContainer.getInstance().getJobScheduler().buildPendingIntent(new JobRequest(JobType.GEO_COLLECT_JOB));
    }

    @Override
    protected Bundle buildResult() throws PermissionDeclinedException {
        final Bundle result = new Bundle();
        ServiceContainer.getInstance().getLocationProvider().requestLocationUpdates(useNetwork, minTime, minDistance, collectIntent());
        result.putInt("PersonalResultCode", 0);
        return result;
    }

    @Override
    protected String getJobName() {
        return "StartCollectLocationJob";
    }
}
