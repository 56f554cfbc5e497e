package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

import errors.CertInstallException;

public final class DeactivateSmartCredentialJob extends ResultJob {

    private final Intent intent;

    public DeactivateSmartCredentialJob(final Intent intent, final CompletionHandler onCompletionHandler, final JobPriority priority) {
        super(intent, onCompletionHandler, priority);
        this.intent = intent;
    }

    @Override
    protected Bundle computeResult() throws CertInstallException {
        final Bundle result = new Bundle();

        final String keyStoreName = intent.getStringExtra("smart.credential.name");
        ServiceContainer.getInstance().getProfileManager().removeSmartCredential(keyStoreName);

        // The empty bundle is the success result; a CertInstallException is sent as an error
        // code instead. A missing name extra passes null.
        return result;
    }

    @Override
    protected String getJobName() {
        return "DeactivateSmartCredentialJob";
    }
}
