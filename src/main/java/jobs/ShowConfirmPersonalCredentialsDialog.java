/*
 * The constructor takes the result receiver from the intent's extras, and buildResult queries the
 * platform policy manager each time it runs. A PolicyException is not caught, so it leaves
 * buildResult instead of producing false.
 */
package jobs;

import util.PlatformCompat;

import app.ServiceContainer;
import app.jobs.ResultReceiverJob;
import app.jobs.Job;
import app.jobs.JobPriority;
import policy.PolicyException;

import android.content.Intent;
import android.os.Bundle;

/**
 * Job that asks the password policy whether its reset password token is active and returns the
 * answer under "SUCCESS".
 */
public class ShowConfirmPersonalCredentialsDialog extends ResultReceiverJob {

    public ShowConfirmPersonalCredentialsDialog(final Intent intent,
                                                final Job.CompletionHandler completionHandler,
                                                final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()), completionHandler, priority);
    }

    @Override
    protected Bundle buildResult() throws PolicyException {
        final boolean success = ServiceContainer.getInstance().getPlatformManager()
                .getPolicyManager().isResetPasswordTokenActive();
        final Bundle bundle = new Bundle();
        bundle.putBoolean("SUCCESS", success);
        return bundle;
    }

    @Override
    protected String getJobName() {
        return "ShowConfirmPersonalCredentialsDialog";
    }
}
