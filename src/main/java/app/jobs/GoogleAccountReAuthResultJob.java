package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

/**
 * Job which passes the result of a Google account re-authorization on to the Google auth helper.
 *
 * @see Job
 */
public class GoogleAccountReAuthResultJob extends Job {

    private final Intent mIntent;

    public GoogleAccountReAuthResultJob(Intent intent, CompletionHandler onCompletionHandler, JobPriority priority) {
        super(onCompletionHandler, priority);
        mIntent = intent;
    }

    @Override
    protected void execute() {
        Bundle bundle = mIntent.getExtras();
        // Without extras the helper is not told at all; with extras but no "result" key it is told
        // false.
        if (bundle != null) {
            boolean result = bundle.getBoolean("result", false);
            ServiceContainer.getInstance().getReAuthController().onReAuthResult(result);
        }
    }

    @Override
    protected String getJobName() {
        return "GoogleAccountReAuthResultJob";
    }
}
