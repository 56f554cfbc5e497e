/*
 * Manages the BB2FA one-time-password feature: it saves the server-sent BB2FA configuration in the
 * local Db, fetches the OTP seed and keeps it in the platform credential store, derives time-based
 * codes from it, and builds the state snapshot handed to the UI. applyProfile is the entry point
 * for configuration changes. It saves the profile and then calls either provisionOtpSeed or
 * wipeSeed, so the stored seed follows the profile's OTP flag. provisionOtpSeed, wipeSeed and
 * generateOtp share one credential-store entry, and generateOtp reads the empty value written by
 * wipeSeed as no seed. Seed and OTP failures are logged and swallowed rather than rethrown, so
 * callers see them only as null results or an unchanged store.
 */
package app.otp;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.TIRAMISU;
import static com.garrobex.ema.service.persistence.DbEnum.BB2FA;
import static com.garrobex.ema.service.persistence.DbEnum.DIRECT_BOOT_DATA;
import static com.garrobex.ema.service.persistence.DbEnum.SERVER_CAPABILITIES;
import static java.util.concurrent.TimeUnit.DAYS;
import static state.ActivationState.ACTIVATED;
import static logging.ReportLogger.debugLevel;
import static logging.ReportLogger.errorLevel;
import static logging.ReportLogger.infoLevel;

import android.util.Base64;

import app.device2.NetworkException;
import common.OperationException;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Bb2faProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.uiservicecontract.Bb2faStateData;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.CryptoException;
import com.garrobex.emalib.util.CryptoHelper;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.SecureCharValue;
import com.brarovia.mdm.v1.dto.GenericProfile;
import com.brarovia.mdm.v1.dto.ItemList;

import notifications.Notifier;
import jobs.JobWakeLock;

import notifications.NotificationHelper;

import activation.HostnameVerifierFactory;

import x1.SeedResponse;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang.StringUtils;

import credential.CredentialStoreException;

import logging.AuditLogger;
import logging.ReportLogger;

public class Bb2faOtpManager {

    /**
     * Credential-store alias that holds the decrypted OTP seed. provisionOtpSeed writes it,
     * wipeSeed overwrites it with an empty value and generateOtp reads it.
     */
    private static final String SEED_ENTRY_NAME = "Bb2faOTPTokenSeed";
    /**
     * Alias under which CryptoHelper creates the temporary key pair used to receive the encrypted
     * seed. provisionOtpSeed deletes it in its finally block whether or not provisioning succeeds.
     */
    private static final String SEED_KEYS_ENTRY_NAME = "Bb2faOTPTokenSeedReqKeys";
    /**
     * Key size in bits passed to CryptoHelper.generateKeyPair for that temporary pair.
     */
    private static final int KEYPAIR_KEY_SIZE = 2048;
    /**
     * Name of the config item that carries the Base64 public key in the seed request.
     */
    private static final String ITEM_PUBLIC_KEY_ENCODED = "publicKey";
    // OTP time step in seconds
    private static final long TIME_STEP_INTERVAL = 30L;

    private final Db db;
    private final PlatformManager platformManager;
    private final MDMInterfaceFactory mdmFactory;
    private final NotificationHelper notificationHelper;
    private final HostnameVerifierFactory hostnameVerifierFactory;
    private final ReportLogger logger = ReportLogger.getInstance();

    public Bb2faOtpManager(Db db, PlatformManager platformManager, MDMInterfaceFactory mdmFactory, NotificationHelper notificationHelper, HostnameVerifierFactory hostnameVerifierFactory) {
        this.db = db;
        this.platformManager = platformManager;
        this.mdmFactory = mdmFactory;
        this.notificationHelper = notificationHelper;
        this.hostnameVerifierFactory = hostnameVerifierFactory;
    }

    /**
     * Checks whether BB2FA Battery Optimization prompt is due
     *
     * @return Whether Battery Optimization prompt is due
     */
    private boolean isBatteryOptimizationPromptDue() {

        // Precondition: the MISC_DATA profile must exist, because its getter is called on the next
        // line without a null check.
        MiscDataProfile miscDataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);

        long lastBatteryOptimizationPrompt = miscDataProfile.getLastBatteryOptimizationPromptTime();
        long now = Instant.now().toEpochMilli();

        // Due only once more than seven days (604,800,000 ms) have passed since the stored prompt
        // time. A stored time of 0 makes it due at once. Exactly seven days is not yet due,
        // because the comparison is strict.
        return (now - lastBatteryOptimizationPrompt) > DAYS.toMillis(7);
    }
    /**
     * Wipes the BB2FA OTP seed from the secure store
     */
    private void wipeSeed() {
        try {
            // The seed is cleared by storing a zero-length value instead of deleting the entry,
            // and generateOtp treats a zero-length seed as missing. If the store throws, the
            // failure is only logged and the previous seed stays in place.
            final SecureCharValue emptySeed = new SecureCharValue(new byte[0]);
            platformManager.getCredentialStore().setPassword(SEED_ENTRY_NAME, emptySeed);
        } catch (CredentialStoreException e) {
            logger.log(errorLevel, Bb2faOtpManager.class, "Could not wipe SW token seed: " + e.getMessage());
            logger.logException(e);
        }
    }

    /**
     * Fetches the OTP seed from the server and stores it securely on the device
     */
    public void provisionOtpSeed() {

        // Generate a key pair for receiving the seed
        final CryptoHelper cryptoHelper = new CryptoHelper();
        try {

            final KeyPair otpKeyPair;
            try {
                // A generation failure returns early. That return still runs the outer finally,
                // which tries to delete the key alias.
                otpKeyPair = cryptoHelper.generateKeyPair(KEYPAIR_KEY_SIZE, SEED_KEYS_ENTRY_NAME);
            } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                logger.log(errorLevel, Bb2faOtpManager.class, "Could not generate a key pair for requesting the OTP seed" + e.getMessage());
                return;
            }

            // Request the seed
            final ItemList configItem = new ItemList();
            // The public key's encoded bytes are sent as Base64 text. Android's DEFAULT flag
            // inserts line breaks into that text.
            configItem.getItem().add(BDMIUtils.createConfigItem(ITEM_PUBLIC_KEY_ENCODED, new String(Base64.encode(otpKeyPair.getPublic().getEncoded(), Base64.DEFAULT))));

            // Network, crypto and server errors from this call reach the outer catch. It logs them
            // and then falls through to the key cleanup.
            final SeedResponse seedResponse = mdmFactory.getInterface().requestSeed(configItem);

            final String encodedSeed = seedResponse.getSeed();
            // A null or empty seed string ends provisioning without writing to the store, so any
            // earlier seed is kept.
            if (StringUtils.isEmpty(encodedSeed)) {
                logger.log(errorLevel, Bb2faOtpManager.class, "Server did not return an OTP seed");
                return;
            }

            // Decrypt the seed
            final byte[] seed;
            try {
                // The server names the algorithm in its response. The seed is decrypted with the
                // private half of the pair whose public half was sent above.
                seed = cryptoHelper.decryptOtpSeed(encodedSeed, otpKeyPair.getPrivate(), seedResponse.getAlgorithm());
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
                logger.log(errorLevel, Bb2faOtpManager.class, "Unable to decrypt the OTP seed: " + e.getMessage());
                logger.logException(e);
                return;
            }

            // Store the seed in the secure store
            final SecureCharValue seedValue = new SecureCharValue(seed);
            // Replaces any previous seed under the same alias. The in-memory copy is wiped on the
            // next line only if this store succeeds.
            platformManager.getCredentialStore().setPassword(SEED_ENTRY_NAME, seedValue);
            seedValue.wipe(); // Clear the in-memory copy of the secret

        } catch (NetworkException | CryptoException | CredentialStoreException | OperationException e) {
            logger.log(errorLevel, Bb2faOtpManager.class, "Could not retrieve the OTP seed: " + e.getMessage());
            logger.logException(e);

        } finally {
            try {
                // Runs on every exit path, including the early returns, so each provisioning
                // attempt ends by trying to delete the receiving key pair. A deletion failure is
                // only logged.
                cryptoHelper.deleteKeyPair(SEED_KEYS_ENTRY_NAME);
            } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
                logger.logException(e);
            }
        }
    }

    /**
     * Extracts the BB2FA configuration items and saves them in the DB
     *
     * @param profile The BB2FA profile
     */
    public void applyProfile(GenericProfile profile) {

        // The stored profile, or null when none exists yet. Together with the incoming profile it
        // decides below between delete, create and update.
        Bb2faProfile bb2faProfile = (Bb2faProfile) db.getProfile(BB2FA);
        String activityMessage;

        // A null incoming profile means removal: the stored profile is deleted and the seed wiped.
        // If nothing is stored, the method returns before the audit entry.
        if (profile == null) {
            logger.log(infoLevel, Bb2faOtpManager.class, "Received null BB2FA profile");
            if (bb2faProfile == null) {
                return;
            }
            logger.log(infoLevel, Bb2faOtpManager.class, "Deleting existing BB2FA profile: " + bb2faProfile.getProfileName());
            db.deleteProfile(bb2faProfile);
            wipeSeed();
            activityMessage = "Bb2fa profile " + bb2faProfile.getProfileId() + " is removed";
        } else {
            logger.log(debugLevel, Bb2faOtpManager.class, "Received BB2FA profile: " + profile.getName());
            if (bb2faProfile == null) {
                logger.log(infoLevel, Bb2faOtpManager.class, "No BB2FA profile found, will create new one");
                // First-time case: the profile is obtained through getOrCreateProfile, keyed by
                // the incoming name and the BB2FA type.
                bb2faProfile = (Bb2faProfile) db.getOrCreateProfile(profile.getName(), BB2FA);
            } else {
                logger.log(infoLevel, Bb2faOtpManager.class, "Updating existing BB2FA profile");
                bb2faProfile.setProfileName(profile.getName());
            }

            // Load config items
            List<String> supportedKeys = new ArrayList<>();
            supportedKeys.add("pre_auth.device.enabled");
            supportedKeys.add("pre_auth.device.duration");
            supportedKeys.add("pre_auth.device.duration.max");
            supportedKeys.add("quick_auth.device.enabled");
            supportedKeys.add("quick_auth.device.duration");
            supportedKeys.add("otp.device.enabled");
            supportedKeys.add("otp.device.pwdlength");
            // The incoming items are handed to loadConfigItems together with these seven keys as
            // the supported set.
            bb2faProfile.loadConfigItems(profile.getProperties().getItem(), supportedKeys);
            bb2faProfile.setSignature(profile.getSignature());

            // A failed save stops here, before seed handling, the profile-change notification and
            // the audit entry.
            if (!db.saveProfile(bb2faProfile)) {
                logger.log(errorLevel, Bb2faOtpManager.class, "Unable to save BB2FA profile");
                return;
            }
            logger.log(debugLevel, Bb2faOtpManager.class, "BB2FA profile saved");

            // Each apply with OTP enabled fetches a fresh seed from the server. With OTP disabled,
            // the stored seed is blanked.
            if(bb2faProfile.getOtpEnabled()) {
                provisionOtpSeed();
            } else {
                wipeSeed();
            }

            notificationHelper.onProfilesChanged();

            activityMessage = "Bb2fa profile " + bb2faProfile.getProfileId() + " is applied";
        }

        // Both the removal branch and the apply branch end here, each with its own message. The
        // early returns above skip this entry.
        AuditLogger.getInstance().onFlagCleared(5, true, activityMessage);
    }

    /**
     * Get state data
     *
     * @return State data object
     */
    public Bb2faStateData getStateData() {

        Bb2faProfile bb2faProfile = (Bb2faProfile) db.getProfile(BB2FA);
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DIRECT_BOOT_DATA);
        ServerCapabilitiesProfile serverCapabilitiesProfile = (ServerCapabilitiesProfile) db.getProfile(SERVER_CAPABILITIES);

        // Every profile-derived field below depends on this flag. Without a profile, each field
        // keeps its false or empty default.
        final boolean bb2faProfilePresent = (bb2faProfile != null);
        // Support comes from the server capabilities profile and is false when that profile is
        // missing.
        final boolean bb2faSupported = (serverCapabilitiesProfile != null && serverCapabilitiesProfile.isBb2faProfileSupported());

        String preAuthDurationHours = "";
        String preAuthMaxDurationMinutes = "";

        boolean quickAuthEnabled = false;
        String quickAuthDurationSeconds = "";
        boolean registrationEnabled = false;
        boolean preAuthEnabled = false;
        String messagingEndpoint = "";
        boolean notificationsDisabled = false;
        boolean notificationsDenied = false;
        boolean showBatteryOptimizationPrompt = false;

        if (bb2faProfilePresent) {
            quickAuthEnabled = bb2faProfile.getQuickAuthEnabled();
            quickAuthDurationSeconds = bb2faProfile.getQuickAuthDurationSeconds();

            registrationEnabled = bb2faProfile.getOtpEnabled();

            preAuthEnabled = bb2faProfile.getPreAuthEnabled();
            preAuthDurationHours = bb2faProfile.getPreAuthDefaultDurationHours();
            preAuthMaxDurationMinutes = bb2faProfile.getPreAuthMaxDurationHours();
            // Only the host part of the server URL is kept, without scheme, port or path.
            // Precondition: resolveConnections must return at least one connection.
            messagingEndpoint = android.net.Uri.parse(hostnameVerifierFactory.resolveConnections()[0].getServerUrl()).getHost();

            Notifier notificationManager = platformManager.getNotifier();
            // Reported as disabled when either the notifier disallows notifications or they are
            // turned off.
            notificationsDisabled = (!notificationManager.isNotificationsAllowed() || !notificationManager.areNotificationsEnabled());

            // The POST_NOTIFICATIONS runtime permission is checked only from TIRAMISU onward. On
            // older releases, notificationsDenied stays false.
            if (SDK_INT >= TIRAMISU) {
                notificationsDenied = !platformManager.getPermissionRequester().isPermissionGranted(POST_NOTIFICATIONS);
            }

            JobWakeLock wakeLock = platformManager.getWakeLockManager();
            // The prompt is requested only when three things hold: the seven-day interval has
            // passed, the wake-lock manager does not report battery optimization as ignored, and
            // isAfwManaged rejects the Db's management type.
            showBatteryOptimizationPrompt = isBatteryOptimizationPromptDue()
                    && !wakeLock.isBatteryOptimizationIgnored()
                    && !ManagementModes.isAfwManaged(db.getManagementType());
        }

        final boolean requirePreAuth = preAuthEnabled;
        final boolean requireQuickAuth = quickAuthEnabled;
        final String quickAuthInterval = quickAuthDurationSeconds;
        final String preAuthDuration = preAuthDurationHours;
        final String preAuthMaxDuration = preAuthMaxDurationMinutes;
        final boolean requireOtp = registrationEnabled;
        final boolean notificationsAreDisabled = notificationsDisabled;
        final boolean notificationsAreDenied = notificationsDenied;

        // Activation is read from the direct boot profile, independently of the BB2FA profile. The
        // management type is reported only for an activated device and is empty otherwise.
        boolean activated = (directBootProfile != null && directBootProfile.getActivationStatus().equals(ACTIVATED));
        final boolean deviceActivated = activated;
        String deviceManagementType;
        if (activated) {
            deviceManagementType = directBootProfile.getManagementType();
        } else {
            deviceManagementType = "";
        }

        // The arguments are positional, so their order must match the Bb2faStateData constructor.
        Bb2faStateData stateData = new Bb2faStateData(
                deviceActivated,
                deviceManagementType,
                bb2faSupported,
                bb2faProfilePresent,
                requireQuickAuth,
                quickAuthInterval,
                requireOtp,
                requirePreAuth,
                preAuthDuration,
                preAuthMaxDuration,
                messagingEndpoint,
                notificationsAreDisabled,
                notificationsAreDenied,
                showBatteryOptimizationPrompt
        );

        return stateData;
    }

    /**
     * Generates a time-based one-time password from the stored seed, using 30-second steps counted from the Unix epoch
     *
     * @return the generated OTP, or null if it could not be generated
     */
    public OtpResult generateOtp() {

        logger.log(infoLevel, Bb2faOtpManager.class, "BB2FA - Generating a new OTP");
        final Bb2faProfile otpProfile = (Bb2faProfile) db.getProfile(BB2FA);

        // Without a profile there is no OTP length, so no code is produced.
        if (otpProfile == null) {
            logger.log(errorLevel, Bb2faOtpManager.class, "BB2FA - Cannot generate OTP, BB2FA profile not created");
            return null;
        }

        SecureCharValue seedValue = null;
        byte[] seed = null;

        try {
            seedValue = platformManager.getCredentialStore().getPassword(SEED_ENTRY_NAME);
        } catch (CredentialStoreException e) {
            logger.log(errorLevel, Bb2faOtpManager.class, "Error retrieving SW token seed: " + e.getMessage());
            logger.logException(e);
        }
        // A store error leaves seedValue null, so it is handled by the same check as a missing
        // entry.
        if (seedValue == null) {
            logger.log(errorLevel, Bb2faOtpManager.class, "Could not retrieve SW token seed");
            return null;
        }
        seed = seedValue.getUtf8Bytes();
        // A zero-length seed is what wipeSeed leaves behind, so after removal or disabling the
        // method ends here.
        if (seed == null || seed.length == 0) {
            logger.log(errorLevel, Bb2faOtpManager.class, "Could not retrieve SW token seed");
            return null;
        }

        final long startTime = System.currentTimeMillis();
        final long epoch = 0L;
        // The counter counts whole 30-second steps since the Unix epoch (offset 0). For example,
        // startTime 1,000,000,045,000 ms is 1,000,000,045 s, and dividing by 30 gives counter
        // 33,333,334.
        final long counter = ((startTime / 1000) - epoch) / TIME_STEP_INTERVAL;
        final String otp;
        try {
            // The profile supplies the number of digits. The HMAC algorithm is fixed to
            // HmacSHA512.
            otp = OtpGenerator.generateOtp(seed, counter, otpProfile.getOtpLength(), "HmacSHA512");
        } catch (GeneralSecurityException e) {
            logger.log(errorLevel, Bb2faOtpManager.class, "Could not generate OTP: " + e.getMessage());
            return null;
        }
        seedValue.wipe(); // Clear the in-memory copy of the secret
        // Time left in the current step. With the numbers above, the step began at
        // 1,000,000,020,000 ms and 25,000 ms have passed, so 5,000 ms remain. For any time after
        // the epoch the value lies between 1 and 30,000, so the int cast cannot overflow.
        final int remainingMillis = (int) (TIME_STEP_INTERVAL * 1000 - (startTime - (counter * TIME_STEP_INTERVAL * 1000)));
        return new OtpResult(otp, remainingMillis);
    }

    /**
     * Removes the existing BB2FA profile
     */
    public void removeProfile() {
        logger.log(infoLevel, Bb2faOtpManager.class, "Deleting BB2FA profile");
        // Only the Db profile is deleted. Unlike applyProfile with a null profile, this leaves the
        // stored seed and the audit log untouched.
        Bb2faProfile bb2faProfile = (Bb2faProfile) db.getProfile(BB2FA);
        if (bb2faProfile != null) {
            db.deleteProfile(bb2faProfile);
        }
    }

    /**
     * The result of generating an OTP
     */
    public static class OtpResult {

        /**
         * @param otp             The OTP
         * @param remainingMillis Remaining milliseconds until the next time step
         */
        public OtpResult(final String otp, final long remainingMillis) {
            // Immutable pair of the code and how long it stays valid, as computed in generateOtp.
            this.otp = otp;
            this.remainingMillis = remainingMillis;
        }

        public String getOtp() {
            return otp;
        }

        public long getRemainingMillis() {
            return remainingMillis;
        }

        /**
         * The OTP
         */
        private final String otp;

        /**
         * Remaining milliseconds until the next time step
         */
        private final long remainingMillis;
    }
}
