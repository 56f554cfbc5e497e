package app.jobs;

import android.content.Intent;

/**
 * A plain FCM poke: the server has something for the client, so poll for commands now.
 */
public class FcmPokeJob extends Job {

    public FcmPokeJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected void execute() {
        jobScheduler.schedulePoll(JobType.COMMAND_POLL);
    }

    @Override
    protected String getJobName() {
        return "FcmPokeJob";
    }
}
