/*
 * Runs the device enforcer's direct-boot-completed handling after a direct boot, but only on an
 * activated device, and logs completion.
 */
package app.jobs;

import app.ServiceContainer;
import state.ActivationState;
import logging.ReportLogger;

/**
 * This class serves as a job for the direct boot up
 */
public class DirectBootUpJob extends Job {

    private final ReportLogger log = ReportLogger.getInstance();

    public DirectBootUpJob(CompletionHandler handler, JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected boolean canRun() {
        // Both conditions must hold. On a device that is not ACTIVATED, or after a failed upgrade,
        // the enforcer is not called.
        return !hasFailedUpgrade() && (getActivationStatus2().equals(ActivationState.ACTIVATED));
    }

    @Override
    protected void execute() {
        ServiceContainer.getInstance().getDeviceEnforcer().onDirectBootCompleted();

        log.log(ReportLogger.infoLevel, DirectBootUpJob.class, "DirectBootUp job: Completed");
    }

    @Override
    protected String getJobName() {
        return "DirectBootUpJob";
    }
}
