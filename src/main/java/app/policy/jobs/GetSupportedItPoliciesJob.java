package app.policy.jobs;

import app.device2.ServiceException;
import util.PlatformCompat;
import app.jobs.ResultReceiverJob;
import android.content.Intent;
import android.os.Bundle;
import app.ServiceContainer;
import app.jobs.JobPriority;
import java.util.Map;

/**
 * Personal side: tells which of the given IT policy values this device can apply.
 */
public class GetSupportedItPoliciesJob extends ResultReceiverJob {
    private final Map<String, String> policyValues;

    public GetSupportedItPoliciesJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()), handler, priority);
        policyValues = (Map<String, String>) intent.getSerializableExtra("policyValues");
    }

    @Override
    protected Bundle buildResult() throws ServiceException {
        final Bundle result = new Bundle();
        result.putBoolean("policiesSupported", ServiceContainer.getInstance().getPlatformManager().getPolicyManager().validatePolicies(policyValues));
        result.putInt("policyCount", ServiceContainer.getInstance().getPlatformManager().getPolicyManager().getPolicyCount(policyValues));
        return result;
    }

    @Override
    protected String getJobName() {
        return "GetSupportedItPoliciesJob";
    }
}
