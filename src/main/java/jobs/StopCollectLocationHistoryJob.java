package jobs;

import android.content.Intent;
import android.os.Bundle;
import app.ServiceContainer;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;
import app.jobs.ResultJob;
import location.StartCollectLocationJob;

/**
 * Personal side: stops the location updates that StartCollectLocationJob requested.
 */
public class StopCollectLocationHistoryJob extends ResultJob {

    public StopCollectLocationHistoryJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(intent, handler, priority);
    }

    @Override
    protected Bundle computeResult() {
        final Bundle result = new Bundle();
        ServiceContainer.getInstance().getLocationProvider().removeLocationUpdates(StartCollectLocationJob.collectIntent());
        result.putInt("PersonalResultCode", 0);
        return result;
    }

    @Override
    protected String getJobName() {
        return "StopCollectLocationHistoryJob";
    }
}
