package app.jobs;

import app.ServiceContainer;

/**
 * Grants the managed apps access to their certificate aliases again.
 */
public class ReapplyCertificateGrantsJob extends Job {

    public ReapplyCertificateGrantsJob(final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected void execute() {
        ServiceContainer.getInstance().getProfileRegistry().grantAllAliases();
    }

    @Override
    protected String getJobName() {
        return "ReapplyCertificateGrantsJob";
    }
}
