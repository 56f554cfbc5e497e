package location;

import android.content.Intent;
import android.os.Bundle;
import app.ServiceContainer;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;
import app.jobs.ResultJob;
import java.util.ArrayList;

/**
 * Personal side: deletes the stored location points the work side has sent on.
 */
public class DeleteGeoLocationsJob extends ResultJob {
    private final ArrayList<String> points;

    public DeleteGeoLocationsJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(intent, handler, priority);
        points = intent.getStringArrayListExtra("location.list");
    }

    @Override
    protected Bundle computeResult() {
        final Bundle result = new Bundle();
        ServiceContainer.getInstance().getLocationTracker().replacePoints(points);
        result.putInt("PersonalResultCode", 0);
        return result;
    }

    @Override
    protected String getJobName() {
        return "DeleteGeoLocationsJob";
    }
}
