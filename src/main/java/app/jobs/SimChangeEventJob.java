package app.jobs;

import android.content.Intent;
import app.ServiceContainer;

/**
 * The SIM state changed: applies the firmware restrictions for the new SIM state.
 */
public class SimChangeEventJob extends Job {
    private final String simState;

    public SimChangeEventJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
        simState = intent.getStringExtra("ss");
    }

    @Override
    protected void execute() {
        ServiceContainer.getInstance().getFotaRestrictionsHandler().applyRestrictions("READY".equals(simState) || "LOADED".equals(simState));
    }

    @Override
    protected String getJobName() {
        return "SimChangeEventJob";
    }
}
