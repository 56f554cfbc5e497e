/*
 * Re-enables the workspace through the workspace manager from the service container; any
 * EmaException from that call propagates out of execute unchanged.
 */
package app.jobs;

import app.ServiceContainer;

import z.EmaException;

public class BisUnlockWorkspaceJob extends Job {
    
    public BisUnlockWorkspaceJob(final Job.CompletionHandler handler, JobPriority jobPriority) {
        super(handler, jobPriority);
    }
    
    @Override
    protected void execute() throws EmaException {
        ServiceContainer.getInstance().getWorkspaceManager().enableWorkspace();
    }
    
    @Override
    protected String getJobName() {
        return "BisUnlockWorkspaceJob";
    }
    
}
