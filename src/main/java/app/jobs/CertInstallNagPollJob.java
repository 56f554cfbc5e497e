package app.jobs;

import android.app.AlarmManager;

import app.ServiceContainer;

import errors.CertInstallException;

/**
 * Reminds the user of certificates that wait for a password or an install, every hour, until
 * none is pending.
 */
public class CertInstallNagPollJob extends PollJob {

    public CertInstallNagPollJob(CompletionHandler completionHandler, JobPriority priority) {
        super(JobType.CERT_INSTALL_NAG_POLL, completionHandler, priority);
    }

    @Override
    protected boolean shouldContinue() throws CertInstallException {
        return ServiceContainer.getInstance().getProfileManager().processPendingCertificates();
    }

    @Override
    protected long getPollIntervalMillis() {
        return AlarmManager.INTERVAL_HOUR;
    }

    @Override
    protected String getJobName() {
        return "CertInstallNagPollJob";
    }
}
