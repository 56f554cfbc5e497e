package audit;

import android.app.AlarmManager;

import app.ServiceContainer;
import app.device2.ConfigUtils;
import app.jobs.JobPriority;
import app.jobs.JobType;
import app.jobs.PollJob;

import misabex.MisaBexApplier;

/**
 * Asks Knox for a new dump of the audit log every hour while the IT policy keeps audit logging
 * on. A device without Knox audit support ends the polling.
 */
public class AuditLogRetrievePollJob extends PollJob {

    public AuditLogRetrievePollJob(CompletionHandler completionHandler, JobPriority priority) {
        super(JobType.AUDIT_LOG_RETRIEVE_POLL, completionHandler, priority);
    }

    @Override
    protected boolean shouldContinue() {
        final MisaBexApplier policy = ServiceContainer.getInstance().getPolicyApplier();
        if (!policy.isAuditLogEnabled()) {
            return false;
        }
        return ServiceContainer.getInstance().getAuditLogManager()
                .pollAuditLogs(true, ConfigUtils.parseIntOrDefault(policy.getAuditLevel(), 0));
    }

    @Override
    protected long getPollIntervalMillis() {
        return AlarmManager.INTERVAL_HOUR;
    }

    @Override
    protected String getJobName() {
        return "AuditLogRetrievePollJob";
    }
}
