package app.policy.jobs;

import app.device2.ServiceException;
import util.PlatformCompat;
import app.jobs.ResultReceiverJob;
import android.content.Intent;
import android.os.Bundle;
import app.ServiceContainer;
import app.jobs.JobPriority;
import java.util.ArrayList;
import java.util.Map;

/**
 * Personal side: enforces the IT policy values the work side sent and answers with the errors.
 */
public class SetPersonalMisaBexJob extends ResultReceiverJob {
    private final Map<String, String> policyValues;

    public SetPersonalMisaBexJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()), handler, priority);
        policyValues = (Map<String, String>) intent.getSerializableExtra("personalPolicyValues");
    }

    @Override
    protected Bundle buildResult() throws ServiceException {
        final Bundle result = new Bundle();
        final ArrayList<String> errors = new ArrayList<>();
        ServiceContainer.getInstance().getPlatformManager().getPolicyManager().enforcePolicies(policyValues, errors);
        result.putStringArrayList("policyErrors", errors);
        return result;
    }

    @Override
    protected String getJobName() {
        return "SetPersonalMisaBexJob";
    }
}
