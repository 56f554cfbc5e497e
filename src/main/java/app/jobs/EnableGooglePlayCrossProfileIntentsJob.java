/*
 * A result-receiver job that turns on cross-profile intents through the cross-profile helper and
 * reports success as an empty Bundle. Whether the job may run is answered by isModeAllowed, which
 * asks the platform manager for managed-user support; buildResult does the work and logs before
 * calling the helper.
 */
package app.jobs;

import android.os.Bundle;
import android.os.ResultReceiver;

import app.ServiceContainer;

import command.CommandException;

import logging.ReportLogger;

/**
 * Enables cross-profile intents for Google Play. isModeAllowed ties the job to platform cross-profile
 * support.
 */
public class EnableGooglePlayCrossProfileIntentsJob extends ResultReceiverJob {

    private final ReportLogger logger = ReportLogger.getInstance();

    public EnableGooglePlayCrossProfileIntentsJob(ResultReceiver resultReceiver,
                                                  final Job.CompletionHandler handler, JobPriority jobPriority) {
        super(resultReceiver, handler, jobPriority);
    }

    /**
     * Evaluated on each call rather than cached, so it follows the platform manager's current
     * answer.
     */
    @Override
    protected boolean isModeAllowed() {
        ServiceContainer serviceContainer = ServiceContainer.getInstance();

        return serviceContainer.getPlatformManager().supportsManagedUsers();
    }

    /**
     * The returned Bundle holds no keys; success is signalled only by returning without throwing a
     * CommandException.
     */
    @Override
    protected Bundle buildResult() throws CommandException {
        logger.log(ReportLogger.infoLevel, EnableGooglePlayCrossProfileIntentsJob.class,
                "Enabling Google Play cross-profile intents");
        ServiceContainer serviceContainer = ServiceContainer.getInstance();

        // Call the enable method
        serviceContainer.getCrossProfileHelper().enableCrossProfileIntents();

        // Return command success
        return new Bundle();
    }

    @Override
    protected String getJobName() {
        return "EnableGooglePlayCrossProfileIntentsJob";
    }
}
