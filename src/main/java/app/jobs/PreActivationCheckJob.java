package app.jobs;

import android.content.Intent;
import android.os.Bundle;
import app.ServiceContainer;

/**
 * Before activation: clears what a previous activation left in the caches.
 */
public class PreActivationCheckJob extends ResultJob {

    public PreActivationCheckJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(intent, handler, priority);
    }

    /** Runs before activation, so the activated check of Job.canRun does not apply. */
    @Override
    protected boolean canRun() {
        return !hasFailedUpgrade();
    }

    /** The splash screen reads "result" as the preactivation being applied. */
    @Override
    protected Bundle computeResult() {
        ServiceContainer.getInstance().getDeviceInfoCache().clearCache();
        final Bundle result = new Bundle();
        result.putBoolean("result", true);
        return result;
    }

    @Override
    protected String getJobName() {
        return "PreActivationCheckJob";
    }
}
