package audit;

import android.content.Intent;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;

/**
 * Hands the result of a Knox audit log dump (legacy or R+ action) to the audit log manager.
 */
public class AuditLogResultJob extends Job {
    private static final String EXTRA_AUDIT_RESULT = "com.samsung.android.knox.intent.extra.AUDIT_RESULT";

    private final int dumpResult;

    public AuditLogResultJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
        dumpResult = intent.getIntExtra(EXTRA_AUDIT_RESULT, -1);
    }

    @Override
    protected void execute() {
        ServiceContainer.getInstance().getAuditLogManager().handleKnoxDumpResult(dumpResult);
    }

    @Override
    protected String getJobName() {
        return "AuditLogResultJob";
    }
}
