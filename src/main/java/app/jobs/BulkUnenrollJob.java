package app.jobs;

import android.content.Intent;
import app.ServiceContainer;
import com.garrobex.ema.service.core.utils.UnmanageReason;
import dispatch.JobDispatcher;

/**
 * Unenrolls a bulk-enrolled device at the user's request: starts the unmanage job.
 */
public class BulkUnenrollJob extends Job {

    public BulkUnenrollJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected void execute() {
        JobDispatcher.getInstance().unmanageDevice(ServiceContainer.getInstance().getContext(), false,
                UnmanageReason.DEACTIVATION_BY_USER);
    }

    @Override
    protected String getJobName() {
        return "BulkUnenrollJob";
    }
}
