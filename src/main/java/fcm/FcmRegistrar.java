package fcm;

import deviceinfo.DeviceReporter;
import deviceinfo.DeviceInfoResult;
import deviceinfo.DeviceInfoManager;

import app.jobs.JobScheduler;
import app.jobs.JobType;

import android.text.TextUtils;
import android.util.Pair;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.platform.PlatformManager;

import app.config.ConfigException;
import app.config.FcmTokenFetcher;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import logging.ReportLogger;

/**
 * Class FcmRegistrar handles the FCM registration.
 */
public class FcmRegistrar {
    /** Logger. **/
    private final ReportLogger logger = ReportLogger.getInstance();
    /** Database. **/
    private final Db database;
    /** PlatformManager. **/
    private final PlatformManager platformManager;
    /** The notification service. **/
    private final DeviceInfoManager notificationService;
    /** Instance of a JobSchedule. **/
    private final JobScheduler jobScheduler;

    /**
     * Creates an instance.
     *
     * @param platformManager
     *            An instance of the platform manager.
     * @param db
     *            An instance of Database.
     * @param notificationService
     *            The notification service.
     * @param jobScheduler
     *            An instance of a JobScheduler.
     */
    public FcmRegistrar(final PlatformManager platformManager, final Db db,
            final DeviceInfoManager notificationService, final JobScheduler jobScheduler) {
        database = db;
        this.platformManager = platformManager;
        this.notificationService = notificationService;
        this.jobScheduler = jobScheduler;
    }

    /**
     * Fetches the registration/token from the FCM registration service.
     * It retries with a growing, randomised delay starting at 100 ms; once the delay exceeds 5 s it
     * starts again at 100 ms. After about 20 s of retrying an empty token string is returned.
     *
     * @param senderId
     *            The sender ID to use.
     *
     * @return The registration ID or an empty String.
     */
    private String fetchToken(final String senderId) {
        // Each call to fetchToken gets its own config fetcher and random source, so every
        // registration starts a fresh backoff.
        final var configFetcher = new FcmTokenFetcher(platformManager.getContext());
        final var random = new SecureRandom();
        long sleep = 100;
        long totalTime = 0;

        // The budget counts the wall time since each attempt began, wait included, so slow fetches
        // use it up too. A fetch begun just under 20 s still runs to completion.
        while (totalTime < 20_000) {
            final var startTime = System.currentTimeMillis();
            try {

                return configFetcher.fetch(senderId);

            } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                // An interrupt during the fetch is retried like any other failure. Only an
                // interrupted sleep ends the loop early.
                logger.log(ReportLogger.warningLevel, FcmRegistrar.class,
                        "Error registering FCM: " + ex.getMessage());
                logger.log(ReportLogger.infoLevel, FcmRegistrar.class,
                        String.format(Locale.ENGLISH, "Retrying FCM registration in %d milliseconds", sleep));

                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    // if this sleep is interrupted return a empty string
                    return "";
                }
                totalTime += System.currentTimeMillis() - startTime;
                // Each delay is 1.5 to 2 times the last, rounded. For example, 100 ms becomes
                // 150–200 ms, then about 225–400 ms, and so on until it passes 5 000.
                sleep = Math.round(sleep * (1.5 + 0.5 * random.nextDouble()));
                if (sleep > 5_000) {
                    sleep = 100; // start the backoff again from the initial delay
                }
            }
        }
        return "";
    }

    /**
     * Registers the app with FCM.
     *
     * @param senderId
     *            The sender ID to use.
     *
     * @throws ConfigException
     *             When the provided fcm sender id is empty or no registration id could be fetched.
     */
    public void register(final String senderId) throws ConfigException {
        final var configFetcher = new FcmTokenFetcher(platformManager.getContext());

        // An empty or null sender ID fails before the Play Services check, so it is reported even
        // on devices without them.
        if (TextUtils.isEmpty(senderId)) {
            throw new ConfigException("Error registering FCM: Empty Sender ID");
        }

        // Missing Play Services ends the call quietly. No exception is thrown and the stored
        // profile is not touched.
        if (!configFetcher.isPlayServicesAvailable()) {
            logger.log(ReportLogger.infoLevel, FcmRegistrar.class,
                    "Google Play Services are not updated or not installed. Skipping FCM registration.");
            return;
        }

        final var profile = (EnrolProfile) database.loadProfile(DbEnum.ENROL_DATA);

        // This may block for about 20 s. An empty result ends in the ConfigException below.
        final String fcmRegistrationId = fetchToken(senderId);

        if (!TextUtils.isEmpty(fcmRegistrationId)) {
            // Persist the regID
            if (!fcmRegistrationId.equals(profile.getFCMRegistrationId())) {
                profile.setFCMRegistrationId(fcmRegistrationId);
                // The token is saved before sending. A later register call with the same token
                // therefore skips sending, and a failed send is left to the job scheduled below.
                database.saveProfile(profile);

                logger.log(ReportLogger.infoLevel, FcmRegistrar.class, "Sending registrationId to server");

                // Send the device info
                final var typeSet = new ArrayList<DeviceReporter.InfoType>();
                typeSet.add(DeviceReporter.InfoType.NOTIFICATION_REGISTRATION);

                final Pair<Boolean, DeviceInfoResult> resultPair = notificationService.sendInfo(typeSet);
                final var result = resultPair.second;

                // Check whether sending succeeded; otherwise schedule a retry
                if (result.getResultCode() == DeviceInfoResult.ResultCode.SUCCESS) {
                    // SUCCESS with first set to false means the service had nothing new to send.
                    final var message =
                            (resultPair.first) ? "NotificationRegistrationInfo sent to the server"
                                    : "NotificationRegistrationInfo has not changed and was not sent to the server";
                    logger.log(ReportLogger.infoLevel, FcmRegistrar.class, message);
                } else {
                    logger.log(ReportLogger.warningLevel, FcmRegistrar.class,
                            "Failed to send device notification information to the server. Will retry sending later.");
                    // The delay is 5 * 60 * 1000 = 300 000.
                    jobScheduler.schedulePollIn(JobType.DEVICE_INFO_POLL, 5 * 60 * 1000);
                }

            } else {
                logger.log(ReportLogger.infoLevel, FcmRegistrar.class,
                        "Registration Id is already persisted. No need to proceed.");
            }
        } else {
            throw new ConfigException("Error registering FCM: Registration service unavailable");
        }
    }

    /**
     * Saves the Fcm SenderId in the database.
     *
     * @param senderId
     *            FCM sender id
     */
    public void storeSenderId(final String senderId) {
        final var profile = (EnrolProfile) database.loadProfile(DbEnum.ENROL_DATA);
        profile.setFCMSenderId(senderId);
        // Clearing the registration ID makes isRegistered false for the new sender. It also
        // ensures the next token fetched by register differs from the stored value, so it is saved
        // and sent.
        profile.setFCMRegistrationId(null);
        database.saveProfile(profile);
    }

    /**
     * Checks whether or not the sender id has been registered.
     *
     * @param senderId
     *            The new sender ID
     *
     * @return True if the resistration id is stored for the sender id provided otherwise false.
     */
    public boolean isRegistered(final String senderId) {
        final var profile = (EnrolProfile) database.loadProfile(DbEnum.ENROL_DATA);
        final var fcmSenderId = profile.getFCMSenderId();
        final var fcmRegistrationId = profile.getFCMRegistrationId();

        // senderId must not be null. Registration needs both a matching stored sender and a
        // non-empty stored registration ID.
        return senderId.equals(fcmSenderId) && !TextUtils.isEmpty(fcmRegistrationId);
    }
}
