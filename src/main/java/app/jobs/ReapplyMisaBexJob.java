package app.jobs;

import app.ServiceContainer;

import platform.PlatformException;

/**
 * Applies the stored IT policy again, for example after the platform lost part of it.
 */
public class ReapplyMisaBexJob extends Job {

    public ReapplyMisaBexJob(CompletionHandler completionHandler, JobPriority priority) {
        super(completionHandler, priority);
    }

    @Override
    protected void execute() throws PlatformException {
        ServiceContainer.getInstance().getPolicyApplier().reapplyMisaBex();
    }

    @Override
    protected String getJobName() {
        return "ReapplyMisaBexJob";
    }
}
