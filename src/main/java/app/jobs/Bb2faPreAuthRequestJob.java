/*
 * Validates a requested pre-authentication duration in hours against the maximum stored in the
 * BB2FA profile. When the device is online, it then gets an expiry time in epoch milliseconds for
 * that duration from the MDM interface and returns it, formatted for display, under "MSG_TO_USER".
 * The range and parse checks run first and keep their own error codes; every later failure,
 * including a lost connection, surfaces as ERROR_BB2FA_PRE_AUTH_FAILED.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.device2.NetworkDisconnectedException;
import app.device2.ServiceException;
import app.device2.ServiceFailureException;

import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Bb2faProfile;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.emalib.util.ErrorCode;

import logging.ReportLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Bb2faPreAuthRequestJob extends ResultJob {

    private final Bundle extras;

    public Bb2faPreAuthRequestJob(Intent intent, Job.CompletionHandler jobCallback, JobPriority priority) {
        super(intent, jobCallback, priority);
        // A missing extras bundle becomes an empty one, so the duration reads as null, which is
        // rejected as an invalid value, and the format flag reads as false, giving the 12-hour
        // clock.
        extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
    }

    private void validatePreAuthDuration(String providedDuration, String maximumStr) throws ServiceException {

        try {
            // Both strings must parse as decimal ints, and null or text like "abc" throws
            // NumberFormatException, which maps to the invalid-value code. The accepted range 1 to
            // maximum is inclusive: with maximum "24", "24" passes, "25" fails the maximum check
            // and "0" fails the minimum check.
            final Integer providedDurationInt = Integer.valueOf(providedDuration),
                    maximumInt = Integer.valueOf(maximumStr);

            if (providedDurationInt > maximumInt) {
                logger.log(ReportLogger.warningLevel, Bb2faPreAuthRequestJob.class, "Invalid input for BB2FA pre-auth request: "  + providedDuration + ", where maximum is: " +  maximumStr);
                throw new ServiceFailureException(ErrorCode.ERROR_BB2FA_PRE_AUTH_MAXIMUM, "Invalid input for BB2FA pre-authenticated request", new String[]{maximumStr});
            }

            // Applications need to request at least 1 hour duration
            if (providedDurationInt < 1) {
                logger.log(ReportLogger.warningLevel, Bb2faPreAuthRequestJob.class, "Invalid input for BB2FA preauth request: "  + providedDuration + ", where minimum is: 1");
                throw new ServiceFailureException(ErrorCode.ERROR_BB2FA_PRE_AUTH_MINIMUM, "Invalid input for BB2FA pre-authenticated request", new String[]{"1"});
            }

        } catch (NumberFormatException nfe) {
            logger.log(ReportLogger.warningLevel, Bb2faPreAuthRequestJob.class, "Invalid input for BB2FA pre-authenticated request");
            throw new ServiceFailureException(ErrorCode.ERROR_BB2FA_PRE_AUTH_INVALID_VALUE, "Invalid input for BB2FA pre-authenticated request", null);
        }
    }

    @Override
    protected boolean canRun() {
        // Reports false whenever hasFailedUpgrade() is true.
        return !hasFailedUpgrade();
    }

    @Override
    protected Bundle computeResult() throws ServiceException {

        Bundle result = new Bundle();
        String oauthDurationHours = extras.getString("DURATION_HOURS");
        boolean is24HFormat = extras.getBoolean("24HFORMAT");

        //validate the Bb2fa pre-authenticated duration
        Bb2faProfile bb2faProfile = (Bb2faProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.BB2FA);
        // Runs before the network check and outside the try below, so a bad duration keeps its
        // specific error code even offline instead of being rewrapped as the generic failure.
        validatePreAuthDuration(oauthDurationHours, bb2faProfile.getPreAuthMaxDurationHours());

        String formattedExpiryDate;
        try {
            if (!ServiceContainer.getInstance().getPlatformManager().getDeviceInfo().isConnected()) {
                logger.log(ReportLogger.errorLevel, Bb2faPreAuthRequestJob.class, "BB2FA pre-auth request cannot be made. No network connection.");
                // This throw sits inside the try, so the catch below logs it and replaces it with
                // ERROR_BB2FA_PRE_AUTH_FAILED.
                throw new NetworkDisconnectedException("Unable to complete BB2FA pre-auth request", null);
            }

            String expiryMillis = ServiceContainer.getInstance().getMdmFactory().getInterface().getItemValue("bb2fa.preauth.expiry", oauthDurationHours);
            Calendar cal = Calendar.getInstance();
            // The returned value must be epoch milliseconds as a decimal string; null or
            // non-numeric text makes parseLong throw, which also ends in the generic failure.
            cal.setTimeInMillis(Long.parseLong(expiryMillis));
            SimpleDateFormat df;
            if (is24HFormat) {
                // With an English default locale, an expiry at 14:30 on March 5 gives "March 5
                // 14:30" here and "March 5 02:30 PM" in the 12-hour branch; no year is shown.
                df = new SimpleDateFormat("MMMM d HH:mm", Locale.getDefault());
                formattedExpiryDate = df.format(cal.getTime());
            } else {
                df = new SimpleDateFormat("MMMM d hh:mm a", Locale.getDefault());
                formattedExpiryDate = df.format(cal.getTime());
            }
            logger.log(ReportLogger.infoLevel, Bb2faPreAuthRequestJob.class, "BB2FA pre-auth will expire on: " + formattedExpiryDate);
        } catch (Exception e) {
            logger.log(ReportLogger.errorLevel, Bb2faPreAuthRequestJob.class, "Unable to complete BB2FA pre-auth request");
            logger.logException(e);
            throw new ServiceFailureException(ErrorCode.ERROR_BB2FA_PRE_AUTH_FAILED,"Unable to complete BB2FA pre-auth request", null);
        }
        // Reached only when the try completed, so formattedExpiryDate is always assigned at this
        // point.
        result.putString("MSG_TO_USER", formattedExpiryDate);
        return result;
    }

    @Override
    protected String getJobName() {
        return "Bb2faPreAuthRequestJob";
    }
}
