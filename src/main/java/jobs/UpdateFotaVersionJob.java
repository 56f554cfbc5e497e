package jobs;

import android.content.Intent;
import android.os.RemoteException;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;

/**
 * Hands the Knox FOTA version update result to the firmware restrictions handler.
 */
public class UpdateFotaVersionJob extends Job {
    private final Intent intent;

    public UpdateFotaVersionJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
        this.intent = intent;
    }

    @Override
    protected void execute() throws RemoteException {
        ServiceContainer.getInstance().getFotaRestrictionsHandler().onEfotaResult(intent);
    }

    @Override
    protected String getJobName() {
        return "UpdateFotaVersionJob";
    }
}
