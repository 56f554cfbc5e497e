/*
 * Asks the platform policy manager to clear the reset password token and reports whether that
 * worked under the boolean "SUCCESS" key of the returned bundle. A PolicyException from the call
 * leaves buildResult instead of producing false.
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

public class ClearPersonalPasswordTokenJob extends ResultReceiverJob {

    public ClearPersonalPasswordTokenJob(final Intent intent,
                                         final Job.CompletionHandler completionHandler,
                                         final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()), completionHandler, priority);
    }

    @Override
    protected Bundle buildResult() throws PolicyException {
        final boolean success = ServiceContainer.getInstance().getPlatformManager()
                .getPolicyManager().clearResetPasswordToken();
        final Bundle bundle = new Bundle();
        bundle.putBoolean("SUCCESS", success);
        return bundle;
    }

    @Override
    protected String getJobName() {
        return "ClearPersonalPasswordTokenJob";
    }
}
