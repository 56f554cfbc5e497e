package app.jobs;

import z.EmaException;
import app.ServiceContainer;

/**
 * Runs the BIS actions the server left in the stored BIS policy.
 */
public class ExecuteBisActionsJob extends Job {

    public ExecuteBisActionsJob(final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected void execute() throws EmaException {
        ServiceContainer.getInstance().getWorkspaceManager().requireBisReauthentication();
    }

    @Override
    protected String getJobName() {
        return "ExecuteBisActionsJob";
    }
}
