package app.jobs;

import java.util.concurrent.TimeUnit;

import app.ServiceContainer;

/**
 * Polls every 7 days while the Dynamics migration still requires the user to be notified.
 */
public class NotifyUserForDynamicsMigrationPollJob extends PollJob {

    /**
     * 7 days = 604,800,000 ms.
     */
    public static final long pollInterval = TimeUnit.DAYS.toMillis(7);


    public NotifyUserForDynamicsMigrationPollJob(CompletionHandler handler, JobPriority jobInfo) {
        super(JobType.NOTIFY_USER_FOR_DYNAMICS_MIGRATION_POLL, handler, jobInfo);
    }

    @Override
    protected boolean shouldContinue() {
        // Each poll prompts the user again; polling continues only while the migration still needs it.
        return ServiceContainer.getInstance().getGoodDynamicsActivation().promptForMigrationIfNeeded();
    }

    @Override
    protected String getJobName() {
        return "NotifyUserForDynamicsMigrationPollJob";
    }

    @Override
    protected long getPollIntervalMillis() {
        return pollInterval;
    }
}
