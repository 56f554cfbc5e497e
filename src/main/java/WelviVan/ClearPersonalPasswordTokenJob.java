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
 * Job that clears the personal reset password token and returns whether that worked under
 * "SUCCESS".
 */
public class ClearPersonalPasswordTokenJob extends ReceiverJob {

    public ClearPersonalPasswordTokenJob(final Intent intent,
                                         final Job.CompletionHandler completionHandler,
                                         final JobPriority priority) {
        super(BundleUtils.getResultReceiver(intent.getExtras()), completionHandler, priority);
    }

    @Override
    protected Bundle runJob() throws PolicyException {
        // A PolicyException propagates to the caller, so no SUCCESS entry is produced on failure.
        final boolean success = ServiceContainer.getInstance().getDeviceServices()
                .getPasswordPolicy().clearResetPasswordToken();
        final Bundle bundle = new Bundle();
        bundle.putBoolean("SUCCESS", success);
        return bundle;
    }

    @Override
    protected String getJobName() {
        return "ClearPersonalPasswordTokenJob";
    }
}
