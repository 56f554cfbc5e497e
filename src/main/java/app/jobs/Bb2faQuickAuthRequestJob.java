/*
 * Runs a quick authentication request through the MDM interface, but only when the device reports
 * a network connection, and returns the outcome as a Bundle holding a boolean under "SUCCESS" and
 * a localized message under "MSG_TO_USER". Offline, successful and failed attempts each produce
 * their own message and log entry.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import com.brarovia.mobilefusion.client.R;

import app.ServiceContainer;
import app.config.ResourceProvider;

import logging.ReportLogger;

public class Bb2faQuickAuthRequestJob extends ResultJob {

    public Bb2faQuickAuthRequestJob(
            final Intent intent,
            final Job.CompletionHandler onCompleteCallback,
            final JobPriority priority) {
        super(intent, onCompleteCallback, priority);
    }

    /**
     * Runs whenever no failed upgrade happened, whatever the activation state.
     */
    @Override
    protected boolean canRun() {
        return !hasFailedUpgrade();
    }

    @Override
    protected Bundle computeResult() {
        Bundle result = new Bundle();
        boolean success;
        String messageToUser;
        // The resource provider is fetched outside the try so the catch block can build its
        // failure message, and an exception from this lookup is not caught here.
        ResourceProvider resourceProvider = ServiceContainer.getInstance().getPlatformManager().getResourceProvider();
        try {

            // Being offline is not an error: it yields success false with the no-network message,
            // and quickAuth is never called.
            if (!ServiceContainer.getInstance().getPlatformManager().getDeviceInfo().isConnected()) {
                messageToUser = resourceProvider.getString(R.string.bb2fa_quick_auth_failed_no_network_connection);
                ReportLogger.getInstance().log(ReportLogger.INFO, Bb2faQuickAuthRequestJob.class, "BB2FA quick auth request cannot be made. No network connection.");
                success = false;
            } else {
                // An exception from quickAuth, or from the string lookup or logging after it, goes
                // to the catch block and replaces any success message with the generic failure
                // text.
                ServiceContainer.getInstance().getMdmFactory().getInterface().quickAuth();
                messageToUser = resourceProvider.getString(R.string.bb2fa_auth_success);
                ReportLogger.getInstance().log(ReportLogger.INFO, Bb2faQuickAuthRequestJob.class, "BB2FA quick auth request succeeded");
                success = true;
            }

        } catch (Exception e) {
            messageToUser = resourceProvider.getString(R.string.bb2fa_quick_auth_failed);
            success = false;
            ReportLogger.getInstance().log(ReportLogger.ERROR, Bb2faQuickAuthRequestJob.class, "Unable to complete BB2FA quick auth request");
            ReportLogger.getInstance().logException(e);
        }

        // Every path that reaches here has assigned both values, so callers can always read both
        // keys.
        result.putBoolean("SUCCESS", success);
        result.putString("MSG_TO_USER", messageToUser);

        return result;
    }

    @Override
    protected String getJobName() {
        return "Bb2faQuickAuthRequestJob";
    }
}
