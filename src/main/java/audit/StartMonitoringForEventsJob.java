package audit;

import android.content.Intent;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;

/**
 * Starts the call log and SMS event sync.
 */
public class StartMonitoringForEventsJob extends Job {

    public StartMonitoringForEventsJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected void execute() {
        ServiceContainer.getInstance().getSmsCallLogSync().sendLogItems();
    }

    @Override
    protected String getJobName() {
        return "StartMonitoringForEventsJob";
    }
}
