package app.jobs;

import android.app.AlarmManager;

import app.ServiceContainer;
import app.credentials.CertificateInstaller;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;

import errors.CertInstallException;

/**
 * Waits for the credential store to become ready (it is locked until the user unlocks the device),
 * then installs the certificates that were left pending and stops.
 */
public class CertStoreStatePollJob extends PollJob {

    public CertStoreStatePollJob(CompletionHandler completionHandler, JobPriority priority) {
        super(JobType.CERT_STORE_STATE_POLL, completionHandler, priority);
    }

    @Override
    protected boolean shouldContinue() throws CertInstallException {
        final CertificateInstaller installer = ServiceContainer.getInstance().getProfileManager();
        if (ServiceContainer.getInstance().getPlatformManager().getCredentialStore().getState(true) != CredentialStore.State.READY) {
            return true;
        }
        installer.processPendingInstalls();
        return false;
    }

    @Override
    protected long getPollIntervalMillis() {
        return AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    }

    @Override
    protected String getJobName() {
        return "CertStoreStatePollJob";
    }
}
