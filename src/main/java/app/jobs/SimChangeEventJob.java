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
        // SIM-change calls pass true (see FirmwareRestrictionsHandler.applyRestrictions); false is
        // the full reapply of a newly received profile. A SIM that is not ready has nothing to check.
        if ("READY".equals(simState) || "LOADED".equals(simState)) {
            ServiceContainer.getInstance().getFotaRestrictionsHandler().applyRestrictions(true);
        }
    }

    @Override
    protected String getJobName() {
        return "SimChangeEventJob";
    }
}
