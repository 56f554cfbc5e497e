package app.policy.jobs;

import app.device2.ServiceException;
import util.PlatformCompat;
import app.jobs.ResultReceiverJob;
import android.content.Intent;
import android.os.Bundle;
import app.ServiceContainer;
import app.jobs.JobPriority;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Personal side: clears the named IT policy values, so the device defaults apply again.
 */
public class ResetPersonalMisaBexJob extends ResultReceiverJob {
    private final List<String> policyNames;

    public ResetPersonalMisaBexJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()), handler, priority);
        policyNames = (List<String>) intent.getSerializableExtra("policy_list");
    }

    @Override
    protected Bundle buildResult() throws ServiceException {
        final Bundle result = new Bundle();
        final Map<String, String> cleared = new HashMap<>();
        for (String name : policyNames) {
            cleared.put(name, "");
        }
        ServiceContainer.getInstance().getPlatformManager().getPolicyManager().applyPolicy(cleared);
        return result;
    }

    @Override
    protected String getJobName() {
        return "ResetPersonalMisaBexJob";
    }
}
