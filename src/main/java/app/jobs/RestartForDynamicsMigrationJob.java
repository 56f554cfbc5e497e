/*
 * Job that runs on an activated device with no failed upgrade. It passes the current wall-clock
 * time to the Good Dynamics activation, then restarts for the Dynamics migration only when that
 * timestamp check returns true.
 */
package app.jobs;

import activation.GoodDynamicsActivation;
import state.ActivationState;

public class RestartForDynamicsMigrationJob extends Job {
    private final GoodDynamicsActivation activation;

    public RestartForDynamicsMigrationJob(GoodDynamicsActivation activation,
                                          CompletionHandler completionHandler,
                                          JobPriority priority) {
        super(completionHandler, priority);
        this.activation = activation;
    }

    @Override
    protected boolean canRun() {
        // Both conditions must hold; a device that is not ACTIVATED never reaches execute.
        return !hasFailedUpgrade() && getActivationStatus2().equals(ActivationState.ACTIVATED);
    }

    @Override
    protected void execute() {
        // This is wall-clock time, so a change to the device clock changes the value the timestamp
        // check receives.
        long now = System.currentTimeMillis();
        if (activation.handleContainerMigrationTimestamp(now)) {
            activation.restartForDynamicsMigration();
        }
    }

    @Override
    protected String getJobName() {
        return "RestartForDynamicsMigrationJob";
    }
}
