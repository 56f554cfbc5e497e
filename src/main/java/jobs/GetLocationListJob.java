package jobs;

import android.content.Intent;
import android.os.Bundle;
import app.ServiceContainer;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;
import app.jobs.ResultJob;

/**
 * Personal side: answers with up to "location.count" stored location points.
 */
public class GetLocationListJob extends ResultJob {
    private final int count;

    public GetLocationListJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(intent, handler, priority);
        count = intent.getIntExtra("location.count", 0);
    }

    @Override
    protected Bundle computeResult() {
        final Bundle result = new Bundle();
        result.putStringArrayList("location.list", ServiceContainer.getInstance().getLocationTracker().loadPointStrings(count));
        return result;
    }

    @Override
    protected String getJobName() {
        return "GetLocationListJob";
    }
}
