package WelviVan;

import util.BundleUtils;

import app.ServiceContainer;
import base.ReceiverJob;
import jobs.Job;
import app.jobs.JobPriority;
import policy.PolicyException;

import android.content.Intent;
import android.os.Bundle;

/**
 * Job that asks the password policy to show the confirm credentials prompt and returns the outcome
 * under "SUCCESS".
 */
public class ShowConfirmPersonalCredentialsDialog extends ReceiverJob {

    public ShowConfirmPersonalCredentialsDialog(final Intent intent,
                                                final Job.CompletionHandler completionHandler,
                                                final JobPriority priority) {
        super(BundleUtils.getResultReceiver(intent.getExtras()), completionHandler, priority);
    }

    @Override
    protected Bundle runJob() throws PolicyException {
        // A PolicyException is not caught here, so no result bundle is built on failure.
        final boolean success = ServiceContainer.getInstance().getDeviceServices()
                .getPasswordPolicy().showConfirmCredentials();
        final Bundle bundle = new Bundle();
        bundle.putBoolean("SUCCESS", success);
        return bundle;
    }

    @Override
    protected String getJobName() {
        return "ShowConfirmPersonalCredentialsDialog";
    }
}
