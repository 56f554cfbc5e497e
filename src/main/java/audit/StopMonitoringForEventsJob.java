package audit;

import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;

/**
 * Stops the call log and SMS event sync.
 */
public class StopMonitoringForEventsJob extends Job {

    public StopMonitoringForEventsJob(final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected void execute() {
        ServiceContainer.getInstance().getSmsCallLogSync().stopCallLogObserver();
        ServiceContainer.getInstance().getSmsCallLogSync().stopSmsObserver();
    }

    @Override
    protected String getJobName() {
        return "StopMonitoringForEventsJob";
    }
}
