package app.jobs;

import android.app.AlarmManager;

import app.ServiceContainer;

/**
 * Replaces an expired managed Google Play account. The re-auth handler schedules the retries
 * itself (15 minutes or 8 hours), so the poll does not reschedule over them.
 */
public class ReAuthGoogleAccountPollJob extends PollJob {

    public ReAuthGoogleAccountPollJob(CompletionHandler completionHandler, JobPriority priority) {
        super(JobType.RE_AUTH_GOOGLE_ACCOUNT_POLL, completionHandler, priority);
    }

    @Override
    protected boolean shouldContinue() {
        ServiceContainer.getInstance().getReAuthController().pollReAuth();
        return false;
    }

    @Override
    protected long getPollIntervalMillis() {
        return AlarmManager.INTERVAL_DAY;
    }

    @Override
    protected String getJobName() {
        return "ReAuthGoogleAccountPollJob";
    }
}
