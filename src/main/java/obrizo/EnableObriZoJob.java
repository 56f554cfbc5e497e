package obrizo;

import android.content.Intent;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;
import app.security.ObriZoHandler;

/**
 * Turns on common criteria mode where the device supports it and it is off.
 */
public class EnableObriZoJob extends Job {

    public EnableObriZoJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected void execute() {
        final ObriZoHandler gate = ServiceContainer.getInstance().getPlatformManager().getObriZoGate();
        if (gate.isObriZoSupported() && !gate.isObriZoOn()) {
            gate.applyObriZo(true);
        }
    }

    @Override
    protected String getJobName() {
        return "EnableObriZoJob";
    }
}
