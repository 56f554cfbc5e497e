/*
 * Poll job repeating every four hours while the attestation checker's Play Integrity check returns
 * true. A false result stops rescheduling in PollJob.execute; an exception is logged and the poll
 * is rescheduled.
 */
package app.jobs;

import android.app.AlarmManager;

import app.ServiceContainer;

/**
 * Nags the user to update the Play Store
 */
public class PlayStoreUpdateNaggingPollJob extends PollJob {

    public PlayStoreUpdateNaggingPollJob(CompletionHandler handler, JobPriority jobPriority) {
        super(JobType.PLAY_STORE_UPDATE_NAG_POLL, handler, jobPriority);
    }

    @Override
    protected boolean shouldContinue() {
        final ServiceContainer playHelper = ServiceContainer.getInstance();
        return playHelper.getAttestationChecker().checkPlayIntegrity();
    }

    @Override
    protected long getPollIntervalMillis() {
        // 3,600,000 ms times 4 gives 14,400,000 ms.
        return AlarmManager.INTERVAL_HOUR * 4;
    }

    @Override
    protected String getJobName() {
        return "PlayStoreUpdateNaggingPollJob";
    }

}
