package app.jobs;

import com.brarovia.mobilefusion.client.R;

/**
 * Dynamics is active and its key is stored: puts the service in the foreground.
 */
public class StartServiceForegroundJob extends Job {

    public StartServiceForegroundJob(final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected void execute() {
        completionHandler.checkGate(true, R.string.service_notification_title);
    }

    @Override
    protected String getJobName() {
        return "StartServiceForegroundJob";
    }
}
