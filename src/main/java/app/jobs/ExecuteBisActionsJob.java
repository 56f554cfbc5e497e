package app.jobs;

import z.EmaException;
import app.ServiceContainer;

/**
 * The BIS workspace lock: disables the workspace for BIS and asks the user to authenticate again.
 * Its intent carries no actions, and nothing here stores a BIS action request for it to run.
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
