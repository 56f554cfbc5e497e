/*
 * Result job that asks the policy manager whether the device's active password meets policy and
 * returns the answer as a boolean under the key result.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import policy.PolicyException;
import app.ServiceContainer;

public class DeviceActivePasswordSufficientCheckJob extends ResultJob {
    public DeviceActivePasswordSufficientCheckJob(Intent intent, CompletionHandler completionHandler,
                                                  JobPriority priority) {
        super(intent, completionHandler, priority);
    }

    @Override
    protected boolean canRun() {
        // The check is skipped after a failed upgrade.
        return !hasFailedUpgrade();
    }

    @Override
    protected Bundle computeResult() throws PolicyException {
        Bundle result = new Bundle();
        result.putBoolean("result",
                ServiceContainer.getInstance().getPlatformManager().getPolicyManager().
                        isPasswordSufficient());
        return result;
    }

    @Override
    protected String getJobName() {
        return "DeviceActivePasswordSufficientCheckJob";
    }
}
