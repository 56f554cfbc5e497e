package reauth;

import app.device2.NetworkException;
import app.jobs.JobRequest;
import app.jobs.JobScheduler;
import app.jobs.JobType;

import android.accounts.Account;
import android.os.ConditionVariable;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.GoogleAccountReAuthenticationProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.ServerException;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback;

import notifications.NotificationHelper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import logging.ReportLogger;

/**
 * <p>
 * Handler class for re-authenticating the AFW Google Play managed account.
 * <p>
 */
public class GoogleAccountReAuthHandler {

    /**
     * 15 minutes is 900,000 ms; used for network errors, a busy server and failed re-adds.
     */
    private static final long SHORT_RETRY_MILLIS = TimeUnit.MINUTES.toMillis(15);

    /**
     * 8 hours is 28,800,000 ms; used for server errors other than busy.
     */
    private static final long LONG_RETRY_MILLIS = TimeUnit.HOURS.toMillis(8);

    private final ReportLogger logger = ReportLogger.getInstance();

    private final JobScheduler jobScheduler;

    private final Db database;

    private final NotificationHelper notificationHelper;

    private final PlatformManager platformManager;

    private final MDMInterface mdmInterface;

    private final ConditionVariable resultCondition = new ConditionVariable();

    /**
     * 5 minutes is 300,000 ms, the longest reAuthenticate blocks for the add-account result.
     */
    private static final long BLOCK_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private boolean result;

    public GoogleAccountReAuthHandler(MDMInterface mdmInterface, JobScheduler jobScheduler,
                                      Db database, NotificationHelper notificationHelper,
                                      PlatformManager platformManager) {
        this.jobScheduler = jobScheduler;
        this.database = database;
        this.notificationHelper = notificationHelper;
        this.platformManager = platformManager;
        this.mdmInterface = mdmInterface;
    }

    /**
     * Block the current thread until a result is available.
     */
    private void waitForResult() {
        // Returns after BLOCK_TIMEOUT_MILLIS even when no result was signalled.
        resultCondition.block(BLOCK_TIMEOUT_MILLIS);
    }

    /**
     * Reset the result.
     */
    private void resetResult() {
        resultCondition.close();
        result = false;
    }

    /**
     * Signal the result.
     *
     * @param result of the Google Account re-authentication.
     */
    private void signalResult(boolean result) {
        // The result is stored before opening so the released waiter reads this value.
        this.result = result;
        resultCondition.open();
    }

    /**
     * Report the result of adding the Google Play account.
     *
     * @param result of the add account operation.
     * @param sync   If true the result is signalled immediately,
     *               otherwise a result job is scheduled.
     */
    private void reportResult(boolean result, boolean sync) {
        // reAuthenticate waits on the condition and passes true; pollReAuth does not wait and
        // passes false, so its result goes out as a job.
        if (sync) {
            signalResult(result);
        } else {
            JobRequest payload = new JobRequest(JobType.GOOGLE_ACCOUNT_RE_AUTH_RESULT_JOB);
            payload.putExtra("result", result);
            jobScheduler.scheduleJob(payload);
        }
    }

    /**
     * Add the AFW Google Play managed account to the device.
     *
     * @param secret from the server.
     * @param sync   If true the result is signalled immediately,
     *               otherwise a result job is scheduled.
     */
    private void addGoogleAccount(final String secret, final boolean sync) {
        platformManager.getAndroidForWorkSupport().addAccount(secret,
                new WorkAccountAddedCallback() {
                    @Override
                    public void onSuccess(Account account, String accessToken) {
                        logger.log(ReportLogger.infoLevel, GoogleAccountReAuthHandler.class, "AFW Google Play account successfully added");
                        logger.log(ReportLogger.debugLevel, GoogleAccountReAuthHandler.class, "Account name: " + account.name);
                        reportResult(true, sync);
                    }

                    @Override
                    public void onError(Error error) {
                        logger.log(ReportLogger.warningLevel, GoogleAccountReAuthHandler.class, "Failed to add Google Play account: " + error);
                        reportResult(false, sync);
                    }
                });
    }

    /**
     * Fetch the enrollment token from the server to re-authenticate the account.
     *
     * @return the enrollment token, or null if it could not be fetched
     */
    private String fetchEnrollmentToken() {
        String enrollmentToken = null;
        try {
            // The server reply may carry the token as "enrollmentToken" or "token"; the first is
            // preferred.
            Map settingsMap = mdmInterface.getSettingsMap(
                    ManagementModes.isAfwFullControlOrPrivacy(database.getDirectBootManagementType()));
            if (settingsMap.containsKey("enrollmentToken")) {
                enrollmentToken = (String) settingsMap.get("enrollmentToken");
            } else {
                enrollmentToken = (String) settingsMap.get("token");
            }
        } catch (NetworkException e) {
            logger.logException(ReportLogger.errorLevel, GoogleAccountReAuthHandler.class, "Error occurred: ", e);
            logger.log(ReportLogger.warningLevel, GoogleAccountReAuthHandler.class, "Network failure, queue up a re-auth in 15 minutes");
            // retry in 15 minutes
            jobScheduler.schedulePollIn(JobType.RE_AUTH_GOOGLE_ACCOUNT_POLL, SHORT_RETRY_MILLIS);
        } catch (ServerException e) {
            logger.logException(ReportLogger.errorLevel, GoogleAccountReAuthHandler.class, "Error occurred: ", e);
            // A busy server is retried after 15 minutes, any other server error after 8 hours.
            if (e.reason == ServerException.Reason.SERVER_BUSY) {
                jobScheduler.schedulePollIn(JobType.RE_AUTH_GOOGLE_ACCOUNT_POLL, SHORT_RETRY_MILLIS);
                logger.log(ReportLogger.warningLevel, GoogleAccountReAuthHandler.class, "Server busy error occurred, queue up a re-auth in 15 minutes");
            } else {
                jobScheduler.schedulePollIn(JobType.RE_AUTH_GOOGLE_ACCOUNT_POLL, LONG_RETRY_MILLIS);
                logger.log(ReportLogger.warningLevel, GoogleAccountReAuthHandler.class, "HTTP error from the server, queue up a re-auth in 8 hours");
            }
        }
        // Null means no token: on a network or server error a retry poll is already scheduled, but
        // a reply without either key schedules none.
        return enrollmentToken;
    }

    /**
     * Remove the expired AFW Google Play managed account from the device.
     *
     * @param secret the enrollment token obtained from the server
     * @param sync   If true the result is signalled immediately,
     *               otherwise a result job is scheduled.
     */
    private void removeExpiredAccount(final String secret, final boolean sync) {
        // The expired account is removed first; the new one is added only from the success
        // callback, and a removal failure reports false without adding.
        platformManager.getAndroidForWorkSupport().removeAllAccounts(
                new WorkAccountsRemovedCallback() {
                    @Override
                    public void onSuccess() {
                        logger.log(ReportLogger.infoLevel, GoogleAccountReAuthHandler.class, "Expired AFW Google Play account successfully removed");
                        addGoogleAccount(secret, sync);
                    }

                    @Override
                    public void onError(Error error) {
                        logger.log(ReportLogger.warningLevel, GoogleAccountReAuthHandler.class, "Failed to remove the expired AFW Google Play account: " + error);
                        reportResult(false, sync);
                    }
                });
    }

    /**
     * Store the result of adding the Google Play account and take any necessary action.
     *
     * @param result true if the account was added, false otherwise.
     */
    public void onReAuthResult(boolean result) {
        GoogleAccountReAuthenticationProfile profile = (GoogleAccountReAuthenticationProfile) database.getProfileByType
                (DbEnum.GOOGLE_ACCOUNT_RE_AUTHENTICATION);

        if (result) {
            // Success clears the flag and resets the attempt count, so a later failure notifies
            // the user again.
            profile.setReAuthNeeded(false);
            profile.setReAuthAttempts(0);
            database.saveProfile(profile);
            logger.log(ReportLogger.infoLevel, GoogleAccountReAuthHandler.class, "AFW Google Play account successfully re-added");
        } else {
            // On failure reAuthNeeded stays set, so the rescheduled poll will try again.
            int attempts = profile.getReAuthAttempts();
            profile.setReAuthAttempts(attempts + 1);
            database.saveProfile(profile);
            logger.log(ReportLogger.warningLevel, GoogleAccountReAuthHandler.class, "AFW Google Play account failed to re-add, number of attempts " + (attempts + 1));

            // attempts holds the count before this failure, so the user is notified only on the
            // first failure since the count was last reset to 0.
            if (attempts == 0) {
                logger.log(ReportLogger.infoLevel, GoogleAccountReAuthHandler.class,
                        "Show notification to user that it failed to re-auth Google Play account");
                notificationHelper.onGoogleReauthError();
            }

            // schedule a re-auth in 15 minutes
            jobScheduler.schedulePollIn(JobType.RE_AUTH_GOOGLE_ACCOUNT_POLL, SHORT_RETRY_MILLIS);
        }
    }

    /**
     * Force a reAuthentication of the AFW Google Play managed account.
     */
    public void reAuthenticate() {
        GoogleAccountReAuthenticationProfile profile = (GoogleAccountReAuthenticationProfile) database.getProfileByType(
                DbEnum.GOOGLE_ACCOUNT_RE_AUTHENTICATION);
        // The flag is saved before the token fetch so that the retry poll scheduled on a fetch
        // failure still finds re-auth needed.
        profile.setReAuthNeeded(true);
        database.saveProfile(profile);

        String token = fetchEnrollmentToken();
        if (token != null) {
            // Closing the condition before starting the removal keeps an earlier signal from
            // releasing the wait at once.
            resetResult();
            removeExpiredAccount(token, true);
            waitForResult();
            // If no callback fires within the timeout, result is still false from the reset and
            // counts as a failed attempt.
            onReAuthResult(result);
        }
    }

    /**
     * If the AFW Google Play account is the one that expired, start a re-authentication job
     *
     * @param account The account expired, if of type com.google.work then start the poll
     */
    public void onAccountReAuthRequired(Account account) {
        // Null accounts and other account types are ignored; the type check ignores case.
        if (account != null && "com.google.work".equalsIgnoreCase(account.type)) {
            logger.log(ReportLogger.infoLevel, GoogleAccountReAuthHandler.class, "Account Re-Authentication required " + account.name);
            GoogleAccountReAuthenticationProfile profile = (GoogleAccountReAuthenticationProfile) database.getProfileByType(
                    DbEnum.GOOGLE_ACCOUNT_RE_AUTHENTICATION);
            profile.setReAuthNeeded(true);
            database.saveProfile(profile);
            jobScheduler.schedulePoll(JobType.RE_AUTH_GOOGLE_ACCOUNT_POLL);
            logger.log(ReportLogger.debugLevel, GoogleAccountReAuthHandler.class, "Started account re-auth poll job");
        }
    }

     /**
     * If the AFW Google Play managed account has expired, try to get a new enrollment token from the server
     * and remove the expired account.
     */
    public void pollReAuth() {
        GoogleAccountReAuthenticationProfile profile = (GoogleAccountReAuthenticationProfile)
                database.loadProfile(DbEnum.GOOGLE_ACCOUNT_RE_AUTHENTICATION);
        // A missing profile or a cleared flag means nothing is fetched and no account is touched.
        if (profile != null && profile.isReAuthNeeded()) {
            String token = fetchEnrollmentToken();
            if (token != null) {
                removeExpiredAccount(token, false);
            }
        }
    }
}
