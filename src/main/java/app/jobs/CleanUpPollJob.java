package app.jobs;

import android.app.AlarmManager;
import android.content.Context;
import app.ServiceContainer;

/**
 * Daily clean-up: drops the log snapshots left on the device.
 */
public class CleanUpPollJob extends PollJob {
    private final Context context;

    public CleanUpPollJob(final Context context, final CompletionHandler handler, final JobPriority priority) {
        super(JobType.CLEAN_UP_POLL, handler, priority);
        this.context = context;
    }

    @Override
    protected boolean shouldContinue() {
        logVerbose("cleaning up in " + context.getPackageName());
        ServiceContainer.getInstance().getLogSnapshotManager().deleteAllLogs();
        return true;
    }

    @Override
    protected long getPollIntervalMillis() {
        return AlarmManager.INTERVAL_DAY;
    }

    @Override
    protected String getJobName() {
        return "CleanUpPollJob";
    }
}
