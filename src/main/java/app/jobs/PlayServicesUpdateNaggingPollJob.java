/*
 * Poll job on a four-hour cycle whose continue decision is the attestation checker's SafetyNet
 * result. In PollJob.execute, true reschedules the poll, false ends it, and an exception is logged
 * and the poll is rescheduled.
 */
package app.jobs;

import android.app.AlarmManager;

import app.ServiceContainer;

/**
 * Nags the user to update Google Play services
 */
public class PlayServicesUpdateNaggingPollJob extends PollJob {

    public PlayServicesUpdateNaggingPollJob(CompletionHandler handler, JobPriority jobPriority) {
        super(JobType.PLAY_SERVICES_UPDATE_NAG_POLL, handler, jobPriority);
    }

    @Override
    protected boolean shouldContinue() {
        final ServiceContainer playHelper = ServiceContainer.getInstance();
        return playHelper.getAttestationChecker().checkSafetyNet();
    }

    @Override
    protected long getPollIntervalMillis() {
        // 3,600,000 ms times 4 gives 14,400,000 ms between polls.
        return AlarmManager.INTERVAL_HOUR * 4;
    }

    @Override
    protected String getJobName() {
        return "PlayServicesUpdateNaggingPollJob";
    }

}
