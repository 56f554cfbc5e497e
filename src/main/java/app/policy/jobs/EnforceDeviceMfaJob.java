package app.policy.jobs;

import app.device2.ServiceException;
import util.PlatformCompat;
import app.jobs.ResultReceiverJob;
import android.content.Intent;
import android.os.Bundle;
import app.ServiceContainer;
import app.jobs.JobPriority;

/**
 * Personal side: answers whether the device meets the password policy that multi-factor authentication needs.
 */
public class EnforceDeviceMfaJob extends ResultReceiverJob {

    public EnforceDeviceMfaJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()), handler, priority);
    }

    @Override
    protected Bundle buildResult() throws ServiceException {
        final Bundle result = new Bundle();
        result.putBoolean("PasswordSufficient", ServiceContainer.getInstance().getPlatformManager().getPolicyManager().isPasswordSufficient());
        return result;
    }

    @Override
    protected String getJobName() {
        return "EnforceDeviceMfaJob";
    }
}
