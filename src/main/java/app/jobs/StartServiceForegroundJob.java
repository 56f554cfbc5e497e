package app.jobs;

import app.ServiceContainer;

/**
 * Dynamics is active and its key is stored: tells the user when Dynamics needs the app in the foreground.
 */
public class StartServiceForegroundJob extends Job {

    public StartServiceForegroundJob(final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected void execute() {
        ServiceContainer.getInstance().getGoodDynamicsActivation().notifyForegroundRequirement();
    }

    @Override
    protected String getJobName() {
        return "StartServiceForegroundJob";
    }
}
