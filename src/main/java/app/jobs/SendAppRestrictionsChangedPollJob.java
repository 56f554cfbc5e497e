/*
 * Daily poll job whose continue decision is the boolean returned by the app manager's
 * sendAllAppNames; a false result makes PollJob.execute stop rescheduling.
 */
package app.jobs;

import android.app.AlarmManager;

import app.ServiceContainer;

/**
 * Poll job that checks for changes to the app restrictions.
 */
public class SendAppRestrictionsChangedPollJob extends PollJob {

    public SendAppRestrictionsChangedPollJob(CompletionHandler handler, JobPriority jobPriority) {
        super(JobType.SEND_APP_RESTRICTIONS_CHANGED_POLL, handler, jobPriority);
    }

    @Override
    protected boolean shouldContinue() {
        return ServiceContainer.getInstance().getAppManager().sendAllAppNames();
    }

    @Override
    protected long getPollIntervalMillis() {
        // AlarmManager.INTERVAL_DAY is 86,400,000 ms.
        return AlarmManager.INTERVAL_DAY;
    }

    @Override
    protected String getJobName() {
        return "SendAppRestrictionsChangedPollJob";
    }

}
