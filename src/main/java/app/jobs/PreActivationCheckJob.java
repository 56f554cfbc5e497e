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

    @Override
    protected Bundle computeResult() {
        ServiceContainer.getInstance().getDeviceInfoCache().clearCache();
        return new Bundle();
    }

    @Override
    protected String getJobName() {
        return "PreActivationCheckJob";
    }
}
