package app.jobs;

import policy.PolicyException;
import android.app.AlarmManager;
import app.ServiceContainer;
import com.garrobex.emalib.util.ErrorCode;

/**
 * Nags until the device meets the IT policy; stops once it does.
 */
public class EnforcingMisaBexPollJob extends PollJob {

    public EnforcingMisaBexPollJob(final CompletionHandler handler, final JobPriority priority) {
        super(JobType.IT_POLICY_REGULATION_NAG_POLL, handler, priority);
    }

    @Override
    protected boolean shouldContinue() {
        try {
            if (ServiceContainer.getInstance().getPlatformManager().getPolicyManager().isPolicyCompliant()) {
                return false;
            }
        } catch (PolicyException e) {
            logWarning("policy check failed: " + e.getMessage());
        }
        ServiceContainer.getInstance().getNotificationHelper().onError(ErrorCode.ERROR_IT_POLICY);
        return true;
    }

    @Override
    protected long getPollIntervalMillis() {
        return AlarmManager.INTERVAL_HOUR;
    }

    @Override
    protected String getJobName() {
        return "EnforcingMisaBexPollJob";
    }
}
