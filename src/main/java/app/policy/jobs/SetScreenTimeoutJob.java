package app.policy.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;
import app.jobs.JobPriority;
import app.jobs.ResultJob;

/**
 * Applies the screen timeout (seconds) that the work side asks the personal side for, and answers
 * with the timeout that was in force before.
 */
public class SetScreenTimeoutJob extends ResultJob {

    private final int screenTimeout;

    public SetScreenTimeoutJob(Intent intent, CompletionHandler completionHandler, JobPriority priority) {
        super(intent, completionHandler, priority);
        screenTimeout = intent.getIntExtra("ScreenTimeoutValueKey", 0);
    }

    @Override
    protected Bundle computeResult() {
        final Bundle result = new Bundle();
        result.putInt("ScreenTimeoutValueKey",
                ServiceContainer.getInstance().getPolicyApplier().applyScreenTimeout(screenTimeout));
        return result;
    }

    @Override
    protected String getJobName() {
        return "SetScreenTimeoutJob";
    }
}
