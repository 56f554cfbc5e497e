/*
 * Disables the Google Play cross-profile intent filters through the cross-profile helper and
 * reports back through a ResultReceiver. It is allowed only when the platform supports managed
 * users. A helper failure is raised as UemServiceActionException, and success yields an empty
 * bundle.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.ServiceContainer;
import app.config.UemServiceActionException;
import logging.ReportLogger;

/**
 * This class is a background job which is responsible for disabling Google Play cross-profile intents.
 */
public class DisableGooglePlayCrossProfileIntentsJob extends ResultReceiverJob {
    private final ReportLogger log = ReportLogger.getInstance();

    public DisableGooglePlayCrossProfileIntentsJob(ResultReceiver resultReceiver, Intent intent, CompletionHandler handler, JobPriority priority) {
        super(resultReceiver, handler, priority);
    }

    @Override
    protected boolean isModeAllowed() {
        // The job's mode check depends only on platform support for managed users, not on
        // activation state.
        return ServiceContainer.getInstance().getPlatformManager().supportsManagedUsers();
    }

    @Override
    protected Bundle buildResult() throws UemServiceActionException {
        log.log(ReportLogger.infoLevel, DisableGooglePlayCrossProfileIntentsJob.class, "Disabling Google Play cross-profile intents");

        // The helper signals failure by returning false, which is turned into an exception here so
        // the failure reaches the ResultReceiverJob base.
        if (!ServiceContainer.getInstance().getCrossProfileHelper().disableCrossProfileIntents()) {
            throw new UemServiceActionException("Problem disabling google play cross profile intent filter");
        }

        return new Bundle();
    }

    @Override
    protected String getJobName() {
        return "DisableGooglePlayCrossProfileIntentsJob";
    }
}
