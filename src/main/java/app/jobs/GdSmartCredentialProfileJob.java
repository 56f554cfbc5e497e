package app.jobs;

import android.content.Intent;

/**
 * A GD credential profile changed: check the certificates again.
 */
public class GdSmartCredentialProfileJob extends Job {

    public GdSmartCredentialProfileJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected void execute() {
        jobScheduler.schedulePoll(JobType.CERT_STORE_STATE_POLL);
    }

    @Override
    protected String getJobName() {
        return "GdSmartCredentialProfileJob";
    }
}
