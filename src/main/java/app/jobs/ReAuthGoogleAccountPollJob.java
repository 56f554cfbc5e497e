package app.jobs;

import android.app.AlarmManager;

import app.ServiceContainer;

/**
 * Replaces an expired managed Google Play account, once a day, until a new one is in place.
 */
public class ReAuthGoogleAccountPollJob extends PollJob {

    public ReAuthGoogleAccountPollJob(CompletionHandler completionHandler, JobPriority priority) {
        super(JobType.RE_AUTH_GOOGLE_ACCOUNT_POLL, completionHandler, priority);
    }

    @Override
    protected boolean shouldContinue() {
        ServiceContainer.getInstance().getReAuthController().pollReAuth();
        return true;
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
