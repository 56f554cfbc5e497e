package app.jobs;

import app.ServiceContainer;
import platform.PlatformException;

/**
 * Applies the password part of the stored IT policy again.
 */
public class EnforcePasswordJob extends Job {

    public EnforcePasswordJob(final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected void execute() throws PlatformException {
        ServiceContainer.getInstance().getPolicyApplier().reapplyMisaBex();
    }

    @Override
    protected String getJobName() {
        return "EnforcePasswordJob";
    }
}
