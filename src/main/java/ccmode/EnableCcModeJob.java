package ccmode;

import android.content.Intent;
import android.os.Bundle;
import app.ServiceContainer;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;
import app.jobs.ResultJob;

/**
 * Turns common criteria mode on or off as the "enable" extra asks, where the device supports it,
 * and answers the caller's receiver.
 */
public class EnableCcModeJob extends ResultJob {
    private final boolean enable;

    public EnableCcModeJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(intent, handler, priority);
        enable = intent.getBooleanExtra("enable", false);
    }

    @Override
    protected Bundle computeResult() {
        ServiceContainer.getInstance().getPlatformManager().getCcModeGate().applyCcMode(enable);
        return new Bundle();
    }

    @Override
    protected String getJobName() {
        return "EnableCcModeJob";
    }
}
