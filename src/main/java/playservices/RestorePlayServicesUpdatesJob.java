package playservices;

import android.content.Intent;
import android.os.Bundle;
import app.jobs.JobPriority;
import app.jobs.ResultJob;

import com.garrobex.ema.service.core.enrollment.Enrollment;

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
        new Enrollment().restorePlayServicesUpdates(true);
        return result;
    }

    @Override
    protected String getJobName() {
        return "RestorePlayServicesUpdatesJob";
    }
}
