package app.jobs;

import app.ServiceContainer;

import errors.CertInstallException;

/**
 * Retries the certificate installs that are still pending, as the certificate notice asks.
 */
public class CertsInstallJob extends Job {

    public CertsInstallJob(CompletionHandler completionHandler, JobPriority priority) {
        super(completionHandler, priority);
    }

    @Override
    protected void execute() throws CertInstallException {
        ServiceContainer.getInstance().getProfileManager().processPendingInstalls();
    }

    @Override
    protected String getJobName() {
        return "CertsInstallJob";
    }
}
