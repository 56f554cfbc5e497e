package audit;

import android.app.AlarmManager;

import app.audit.AuditLogManager2;
import app.device2.ConfigUtils;
import app.jobs.JobPriority;
import app.jobs.JobType;
import app.jobs.PollJob;

import misabex.MisaBexApplier;

/**
 * Sends the collected audit logs to the server every hour while the IT policy keeps audit
 * logging on, at the severity the policy sets.
 */
public class AuditLogReportPollJob extends PollJob {

    private final MisaBexApplier policy;
    private final AuditLogManager2 auditLogManager;

    public AuditLogReportPollJob(MisaBexApplier policy, AuditLogManager2 auditLogManager,
                                 CompletionHandler completionHandler, JobPriority priority) {
        super(JobType.AUDIT_LOG_REPORT_POLL, completionHandler, priority);
        this.policy = policy;
        this.auditLogManager = auditLogManager;
    }

    @Override
    protected boolean shouldContinue() {
        if (!policy.isAuditLogEnabled()) {
            return false;
        }
        auditLogManager.runAuditSync(true, ConfigUtils.parseIntOrDefault(policy.getAuditLevel(), 0));
        return true;
    }

    @Override
    protected long getPollIntervalMillis() {
        return AlarmManager.INTERVAL_HOUR;
    }

    @Override
    protected String getJobName() {
        return "AuditLogReportPollJob";
    }
}
