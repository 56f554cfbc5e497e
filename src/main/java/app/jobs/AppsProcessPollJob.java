package app.jobs;

import app.ServiceContainer;

/**
 * Poll job of type {@link JobType#APPS_PROCESS_POLL}.
 */
public class AppsProcessPollJob extends PollJob {
    public AppsProcessPollJob(CompletionHandler completionHandler, JobPriority priority) {
        super(JobType.APPS_PROCESS_POLL, completionHandler, priority);
    }

    @Override
    protected boolean shouldContinue() {
        // Each poll lets the app manager enable the feedback receiver where it is needed; the poll
        // runs again only while a pending application action step reports true.
        ServiceContainer.getInstance().getAppManager().onAppsProcessPoll();
        return ServiceContainer.getInstance().getAppManager().processAppPendingAction();
    }

    @Override
    protected String getJobName() {
        return "AppsProcessPollJob";
    }

    @Override
    protected long getPollIntervalMillis() {
        return 0;
    }
}
