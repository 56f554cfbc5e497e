package activation;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.ui.policy.ConfirmCredentialsActivity;
import com.garrobex.emalib.util.CryptoHelper;
import com.garrobex.emalib.util.SecureByteValue;

import app.config.ActivityLauncher;
import app.config.PersonalSideActionException;
import app.device2.DeviceInfo;

import password.PasswordPolicy2;
import password.PasswordPolicyException;
import policy.PolicyException;

import notifications.NotificationHelper;

import java.security.GeneralSecurityException;

import m0.KnoxSupport;

import keystore.KeyStoreFailure;

import logging.ReportLogger;

/**
 * Creates, clears, checks and persists the device and workspace reset password tokens. Token bytes
 * live only in the two fields below. Their lifecycle state (NONE, SET, PERSISTED_LOCALLY or
 * PERSISTED_REMOTELY) lives in MiscDataProfile, which each method reads fresh from db and saves
 * after changing.
 */
public class PasswordTokenHandler {

    private static final ReportLogger LOG = ReportLogger.getInstance();

    private final PlatformManager platformManager;
    private final Db db;
    /**
     * Null until createDeviceToken generates a token or the personal side returns one.
     * syncTokenStatusFlags sets it back to null once the state is PERSISTED_REMOTELY, and
     * migrateTokens treats a SET state with a null value here as a token to recreate.
     */
    private byte[] deviceToken;
    private byte[] workspaceToken;
    private final DeviceAdminServiceBinder service;
    private final NotificationHelper notifier;

    public PasswordTokenHandler(PlatformManager platformManager, Db db, DeviceAdminServiceBinder service,
                                NotificationHelper notifier) {
        this.platformManager = platformManager;
        this.db = db;
        this.service = service;
        this.notifier = notifier;
    }

    /**
     * The first comparison is case-sensitive and the second ignores case, so a lowercase user
     * privacy type does not match here. performOsUpgradeTasks matches that type ignoring case.
     */
    private boolean isPrivacyOrFullControl() {
        return "AFW_USER_PRIVACY".equals(getActivationType())
                || "AFW_FULL_CONTROL".equalsIgnoreCase(getActivationType());
    }

    private String getActivationType() {
        return db.getActivationType();
    }

    /**
     * Work-space-only, Knox, or full control below API level 30 (29 qualifies, 30 does not).
     * createDeviceToken, hasPersonalDeviceToken and clearAllTokens test the same cases separately,
     * so change them together.
     */
    private boolean isDeviceTokenApplicable() {
        return "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(getActivationType())
                || ("AFW_FULL_CONTROL".equalsIgnoreCase(getActivationType())
                && DeviceInfo.getSdkVersion() < 30)
                || KnoxSupport.isKnoxFeature(getActivationType());
    }

    /**
     * Wakes one thread waiting on the PasswordTokenHandler class monitor. notify must run while
     * that same monitor is held, or it throws IllegalMonitorStateException. A notify sent before
     * any thread waits is not remembered.
     */
    static public void notifyUnlocked() {
        LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "unlock PasswordTokenHandler");
        synchronized (PasswordTokenHandler.class) {
            PasswordTokenHandler.class.notify();
        }
    }

    /**
     * AFW: Set a token for the device password, this is the AOSP method
     * of password reset, so we use that if the device supports it
     *
     * @throws PolicyException if tokens cannot be set
     */
    private void createDeviceToken() throws PolicyException, PersonalSideActionException {
        // Acts only when the device state is NONE and leaves every other state untouched, so
        // callers run clearAllTokens first to force a new token.
        MiscDataProfile mp = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);

        // AFW: handle the device password as well
        if (MiscDataProfile.PasswordTokenState.NONE.equals(mp.getDevicePasswordTokenState())) {
            try {
                // workspace must support AOSP tokens, or full control on Android 10 or below
                if ("AFW_WORK_SPACE_ONLY".equals(db.getActivationType()) ||
                        KnoxSupport.isKnoxFeature(getActivationType())) {
                    // Normal android
                    LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Creating AOSP device reset password token");
                    PasswordPolicy2 passwordPolicy = platformManager.getPolicyManager();

                    // Clear password state (to ensure any existing token is reset)
                    passwordPolicy.clearResetPasswordToken();

                    CryptoHelper tokenGenerator;
                    tokenGenerator = new CryptoHelper();
                    // The token is an encrypted fresh random key. A GeneralSecurityException here
                    // becomes the PolicyException thrown below.
                    deviceToken = tokenGenerator.encryptToken(tokenGenerator.generateSecureRandomKey().getData());

                    // The state becomes SET only when verifySignature accepts the token. If it is
                    // rejected, deviceToken still holds the rejected bytes and the state stays
                    // NONE.
                    if (passwordPolicy.verifySignature(deviceToken)) {
                        mp.setDevicePasswordTokenState(MiscDataProfile.PasswordTokenState.SET);
                        db.saveProfile(mp);
                    } else {
                        LOG.log(ReportLogger.errorLevel, PasswordTokenHandler.class, "Failed to set AOSP device reset password token");
                    }
                } else if ("AFW_FULL_CONTROL".equalsIgnoreCase(getActivationType())
                        && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {

                    // handle a request to personal side
                    try {
                        // The personal side must report PersonalResultCode 0 and SUCCESS true. Any
                        // other result leaves the state NONE with nothing logged, and a
                        // RemoteException becomes PersonalSideActionException.
                        Bundle result = this.service.getService().getStatus();
                        if (result.getInt("PersonalResultCode") == 0 &&
                                result.getBoolean("SUCCESS")) {
                            deviceToken = result.getByteArray("PASSWORD_RESET_TOKEN");
                            mp.setDevicePasswordTokenState(MiscDataProfile.PasswordTokenState.SET);
                            db.saveProfile(mp);
                        }
                    } catch (RemoteException e) {
                        LOG.log(ReportLogger.errorLevel, PasswordTokenHandler.class,
                                "Failed to set AOSP device reset password token on personal side");
                        throw new PersonalSideActionException("Failed to set AOSP device " +
                                "reset password token on personal side");
                    }
                }
            } catch (GeneralSecurityException | PasswordPolicyException e) {
                LOG.log(ReportLogger.infoLevel, PasswordTokenHandler.class, "Unable to encrypt the device token");
                throw new PolicyException("Unable to encrypt the device token");
            }
        }
    }

    /**
     * AFW: Set a token for the workspace password, if the device is managed and
     * no workspace token has been set yet
     *
     * @throws PolicyException if tokens cannot be set
     */
    private void createWorkspaceToken() throws PolicyException {
        MiscDataProfile mp = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        //Get the token state
        MiscDataProfile.PasswordTokenState workspaceTokenState = mp.getWorkspacePasswordTokenState();

        // Acts only on a managed device whose workspace state is NONE. Callers clear the state
        // first to force a new token.
        if (platformManager.isManagedDevice() && (MiscDataProfile.PasswordTokenState.NONE.equals(workspaceTokenState))) {

            LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Creating workspace reset password token");
            CryptoHelper tokenGenerator;
            try {
                tokenGenerator = new CryptoHelper();
                // If encryption fails, the exception is thrown before clearPasswordState, so any
                // token already on the platform stays in place.
                workspaceToken = tokenGenerator.encryptToken(tokenGenerator.generateSecureRandomKey().getData());
            } catch (GeneralSecurityException e) {
                LOG.log(ReportLogger.infoLevel, PasswordTokenHandler.class, "Unable to encrypt the workspace token");
                throw new PolicyException("Unable to encrypt the workspace token");
            }

            PasswordPolicy2 passwordPolicy = platformManager.getPolicyManager();

            // Clear password state (to ensure any existing token is reset)
            passwordPolicy.clearResetPasswordToken();

            boolean tokenSet;
            try {
                tokenSet = passwordPolicy.verifySignature(workspaceToken);
            } catch (PasswordPolicyException e) {
                throw new PolicyException(e.getMessage());
            }
            if (tokenSet) {
                mp.setWorkspacePasswordTokenState(MiscDataProfile.PasswordTokenState.SET);
                db.saveProfile(mp);
            } else {
                LOG.log(ReportLogger.errorLevel, PasswordTokenHandler.class, "Failed to set workspace reset password token");
            }
        }
    }

    private void persistWorkspaceTokenLocally() {
        try {
            LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Persisting workspace token locally");
            // The write runs before the state update, so PERSISTED_LOCALLY is recorded only after
            // a successful store. On a storage failure the state is left unchanged.
            platformManager.getSecureStorage().setSecret("workspace.password.token", new SecureByteValue(workspaceToken));
            MiscDataProfile mp = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
            mp.setWorkspacePasswordTokenState(MiscDataProfile.PasswordTokenState.PERSISTED_LOCALLY);
            db.saveProfile(mp);
        } catch (KeyStoreFailure e) {
            LOG.log(ReportLogger.errorLevel, PasswordTokenHandler.class, "Unable to store reset password token(s)", e);
        }
    }

    private void persistDeviceTokenLocally() {
        try {
            LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Persisting device token locally");
            platformManager.getSecureStorage().setSecret("device.password.token", new SecureByteValue(deviceToken));
            MiscDataProfile mp = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
            mp.setDevicePasswordTokenState(MiscDataProfile.PasswordTokenState.PERSISTED_LOCALLY);
            db.saveProfile(mp);
        } catch (KeyStoreFailure e) {
            LOG.log(ReportLogger.errorLevel, PasswordTokenHandler.class, "Unable to store reset password token(s)", e);
        }
    }

    /**
     * Returns null when the server capabilities report token storage as supported, or when secure
     * storage throws. If the given key holds no value, the generic "PASSWORD_RESET_TOKEN" key is
     * read instead.
     */
    private byte[] loadToken(String key){
        ServerCapabilitiesProfile scp = (ServerCapabilitiesProfile) db.getProfile(DbEnum.SERVER_CAPABILITIES);
        if (scp.isPasswordTokenStorageSupported()) {
            LOG.log(ReportLogger.infoLevel, PasswordTokenHandler.class, "Local token storage is not supported");
            return null;
        }

        // load the token
        try {
            SecureByteValue token = platformManager.getSecureStorage().getSecret(key);
            if (token == null) {
                // fall back to the generic token key
                token = platformManager.getSecureStorage().getSecret("PASSWORD_RESET_TOKEN");
            }
            return token == null ? null : token.getData();
        } catch (KeyStoreFailure e) {
            LOG.log(ReportLogger.errorLevel, PasswordTokenHandler.class, "Unable to retrieve token from local storage.", e);
            return null;
        }
    }

    public byte[] loadDeviceToken() {
        return loadToken("device.password.token");
    }

    public byte[] loadWorkspaceToken() {
        return loadToken("workspace.password.token");
    }

    /**
     * Request confirmation of the user's credentials
     *
     * @throws RemoteException on failure to trigger credentials confirm activity
     */
    private void requestConfirmCredentials(final boolean forceDeviceRequest) throws RemoteException {
        // show activity to confirm credentials
        LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "reset password token not active, confirming credentials");

        // Only a full control activation with forceDeviceRequest asks the personal side directly,
        // and the SDK level is not checked here. Every other case posts a reauthentication
        // notification.
        if ("AFW_FULL_CONTROL".equalsIgnoreCase(getActivationType()) && forceDeviceRequest) {
            service.getService().wipeData();
        } else {
            ActivityLauncher activityLauncher = this.platformManager.getActivityLauncher();
            Intent activityIntent = activityLauncher.createIntent(ConfirmCredentialsActivity.class);
            activityIntent.putExtra("activationType", getActivationType());
            activityIntent.putExtra("knoxResetPasswordTokenSupported", KnoxSupport.isKnoxFeature(getActivationType()));
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 1 with FLAG_UPDATE_CURRENT means a second call reuses the same
            // PendingIntent and replaces its extras. A device request followed by a workspace
            // request therefore leaves one notification intent carrying the latest extras.
            PendingIntent pendingIntent = activityLauncher.createActivityPendingIntent(1, activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notifier.showReauthNotification(pendingIntent);
        }
    }

    /**
     * AFW: Check the status of the workspace token
     *
     * @return true if a workspace reset password token is active on a managed device, false otherwise
     * @throws PolicyException when there is an error checking the workspace token
     */
    public boolean hasWorkspaceToken() throws PolicyException {
        // Unmanaged devices report false without consulting the password policy.
        if (platformManager.isManagedDevice()) {
            PasswordPolicy2 passwordPolicy = platformManager.getPolicyManager();
            return passwordPolicy.isResetPasswordTokenActive();
        }
        return false;
    }

    /**
     * Returns false for every activation type outside the two branches, for example user privacy
     * or full control on API 30 and above.
     */
    public boolean hasPersonalDeviceToken() throws PolicyException, PersonalSideActionException {
        boolean result = false;
        if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(getActivationType()) ||
                KnoxSupport.isKnoxFeature(getActivationType())) {
            PasswordPolicy2 passwordPolicy = platformManager.getPolicyManager();
            result = passwordPolicy.isResetPasswordTokenActive();
        } else if ("AFW_FULL_CONTROL".equalsIgnoreCase(getActivationType())
                && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            // AFW full control: ask the personal side whether it has a token
            try {
                Bundle checkResult = this.service.getService().getDeviceId();
                if (checkResult.getInt("PersonalResultCode") == 0 &&
                        checkResult.getBoolean("SUCCESS")) {
                    result = true;
                }

            } catch (RemoteException e) {
                throw new PersonalSideActionException("Unable to check the personal side " +
                        "password reset token");
            }
        }
        return result;
    }


    /**
     * Removes an existing password token if there is one, and adds a new password token.
     */
    public void resetPasswordTokens() {
        // Both clears run before the creates because creation acts only on a NONE state. An
        // exception from any step skips the remaining steps and is only logged.
        try {
            clearAllTokens();
            clearWorkspaceToken();
            createDeviceToken();
            createWorkspaceToken();
        } catch (PolicyException | PersonalSideActionException e) {
            LOG.log(ReportLogger.errorLevel, PasswordTokenHandler.class, "Exception resetting password tokens", e);
        }
    }


    /**
     * 1. If a reset password token was never created or kept, ensure a new one is set.
     * 2. If a reset password token was stored in the wrong location (local/server) for the current
     * server capabilities, then set a new password token.
     */
    public void migrateTokens() throws PolicyException, PersonalSideActionException {
        ServerCapabilitiesProfile scp = (ServerCapabilitiesProfile) db.getProfile(DbEnum.SERVER_CAPABILITIES);
        MiscDataProfile mp = (MiscDataProfile) this.db.getProfile(DbEnum.MISC_DATA);

        // Both arms of each check assign this flag, so the workspace result never carries into the
        // device decision.
        boolean hasIncorrectPasswordToken = false;

        // 1. Check workspace password token
        if (isPrivacyOrFullControl()) {
            // && binds tighter than ||: the condition is NONE, or SET while no token is held in
            // memory.
            if (MiscDataProfile.PasswordTokenState.NONE.equals(mp.getWorkspacePasswordTokenState()) ||
                    MiscDataProfile.PasswordTokenState.SET.equals(mp.getWorkspacePasswordTokenState()) && workspaceToken == null) {
                // No token was created, or the created token is no longer held in memory
                hasIncorrectPasswordToken = true;
            } else {
                // Token stored in the location that does not match the server capabilities
                MiscDataProfile.PasswordTokenState savedWorkspaceTokenState =
                        scp.isPasswordTokenStorageSupported() ?
                                MiscDataProfile.PasswordTokenState.PERSISTED_LOCALLY :
                                MiscDataProfile.PasswordTokenState.PERSISTED_REMOTELY;
                // True when the recorded state equals the location matching the server capability:
                // PERSISTED_LOCALLY when storage is supported, PERSISTED_REMOTELY when it is not.
                hasIncorrectPasswordToken = savedWorkspaceTokenState.equals(mp.getWorkspacePasswordTokenState());
            }

            if (hasIncorrectPasswordToken) {
                // Clearing resets the state to NONE, which createWorkspaceToken needs before it
                // will act.
                clearWorkspaceToken();
                createWorkspaceToken();
            }
        }

        // 2. Check device password token
        if (isDeviceTokenApplicable()) {
            if (MiscDataProfile.PasswordTokenState.NONE.equals(mp.getDevicePasswordTokenState()) ||
                    MiscDataProfile.PasswordTokenState.SET.equals(mp.getDevicePasswordTokenState()) && deviceToken == null) {
                hasIncorrectPasswordToken = true;
            } else {
                MiscDataProfile.PasswordTokenState savedDeviceTokenState =
                        scp.isPasswordTokenStorageSupported() ?
                                MiscDataProfile.PasswordTokenState.PERSISTED_LOCALLY :
                                MiscDataProfile.PasswordTokenState.PERSISTED_REMOTELY;
                hasIncorrectPasswordToken = savedDeviceTokenState.equals(mp.getDevicePasswordTokenState());
            }

            if (hasIncorrectPasswordToken) {
                // clearAllTokens leaves the device state NONE, so createDeviceToken goes ahead.
                clearAllTokens();
                createDeviceToken();
            }
        }
    }

    /**
     * Clears existing password reset tokens that have not been stored and creates new ones
     * depending on the Android for Work activation type.
     */
    public void performOsUpgradeTasks() throws PolicyException, PersonalSideActionException {
        LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Performing reset password token OS upgrade tasks");

        if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(getActivationType()) ||
                KnoxSupport.isKnoxFeature(getActivationType())) {
            // Tokens are recreated unless needsDeviceTokenMigration returns true. Full control
            // activations take neither branch here.
            if (!needsDeviceTokenMigration()) {
                clearAllTokens();
                createDeviceToken();
            } // Else: the device token was already stored
        } else if ("AFW_USER_PRIVACY".equalsIgnoreCase(getActivationType())) {
            if (!needsWorkspaceTokenMigration()) {
                clearWorkspaceToken();
                createWorkspaceToken();
            } // Else: the workspace token was already stored
        }
    }

    /**
     * If a device or workspace password token was set but is no longer active,
     * asks the user to confirm the device or workspace credentials.
     */
    public void checkConfirmCredentials() {
        // Check if there is existing password token if so try to confirm credentials
        try {
            MiscDataProfile miscDataProfile = (MiscDataProfile) this.db.getProfile(DbEnum.MISC_DATA);

            // The device check runs first, and an exception from it skips the workspace check.
            // Only a SET state triggers a request, and both requests can fire in one call.
            if (!hasPersonalDeviceToken() &&
                    MiscDataProfile.PasswordTokenState.SET.equals(miscDataProfile.getDevicePasswordTokenState())) {
                requestConfirmCredentials(true);
            }
            if (!hasWorkspaceToken() &&
                    MiscDataProfile.PasswordTokenState.SET.equals(miscDataProfile.getWorkspacePasswordTokenState())) {
                requestConfirmCredentials(false);
            }
        } catch (PolicyException | PersonalSideActionException | RemoteException e) {
            ReportLogger.getInstance().log(ReportLogger.errorLevel, PasswordTokenHandler.class,
                    "Unable to get policy manager. Cannot show confirm credentials dialogue.", e);
        }
    }

    public void clearWorkspaceToken() throws PolicyException {
        if (platformManager.isManagedDevice()) {

            LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Clearing password tokens");
            MiscDataProfile mp = (MiscDataProfile) this.db.getProfile(DbEnum.MISC_DATA);
            // Clears the platform password state and records NONE, so the next
            // createWorkspaceToken makes a new token.
            platformManager.getPolicyManager().clearResetPasswordToken();
            mp.setWorkspacePasswordTokenState(MiscDataProfile.PasswordTokenState.NONE);

            db.saveProfile(mp);
        }
    }

    public void clearAllTokens() throws PolicyException, PersonalSideActionException {
        LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Clearing password tokens");
        MiscDataProfile mp = (MiscDataProfile) this.db.getProfile(DbEnum.MISC_DATA);

        // On success the personal-side branch saves SET, but the unconditional lines below then
        // save NONE. Without an exception this method always returns with the device state NONE.
        if ("AFW_FULL_CONTROL".equalsIgnoreCase(getActivationType()) &&
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            // AFW: ask the personal side to handle its device token
            try {
                Bundle setResult = this.service.getService().clearResetPasswordToken();
                if (setResult.getInt("PersonalResultCode") == 0 &&
                        setResult.getBoolean("SUCCESS")) {
                    mp.setDevicePasswordTokenState(MiscDataProfile.PasswordTokenState.SET);
                    db.saveProfile(mp);
                }
            } catch (RemoteException e) {
                LOG.log(ReportLogger.infoLevel, PasswordTokenHandler.class, "Unable to set the device password reset token on personal side");
                throw new PersonalSideActionException("Unable to set the device password reset token on personal side");
            }

        } else if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(getActivationType()) ||
                KnoxSupport.isKnoxFeature(getActivationType())) {
            // AFW, set to empty so the prev token becomes invalidated
            platformManager.getPolicyManager().clearResetPasswordToken();
        }
        // Full control on API 30 and above and user privacy reach here with no platform or
        // personal-side call. Only the recorded state is reset.
        mp.setDevicePasswordTokenState(MiscDataProfile.PasswordTokenState.NONE);
        db.saveProfile(mp);
    }

    /**
     * Trigger the creation of both a device token, and workspace token. The tokens should only be created
     * if they don't already exist.
     */
    public void createPasswordTokens() throws PolicyException, PersonalSideActionException {
        LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Creating password tokens");
        // The device token comes first, so an exception there skips workspace token creation.
        createDeviceToken();
        createWorkspaceToken();
    }

    /**
     * Save all password tokens locally, if server token storage is unsupported
     */
    public void saveTokensIfStorageUnsupported() {
        ServerCapabilitiesProfile scp = (ServerCapabilitiesProfile) db.getProfile(DbEnum.SERVER_CAPABILITIES);
        // Runs only when the server does not store tokens. A token is saved locally only when it
        // is active and its needs-migration check returns false.
        if (!scp.isPasswordTokenStorageSupported()) {
            try {
                if (hasPersonalDeviceToken() && !needsDeviceTokenMigration()) {
                    LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Server token storage not supported. Saving device token locally.");
                    persistDeviceTokenLocally();
                }

                if (hasWorkspaceToken() && !needsWorkspaceTokenMigration()) {
                    LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Server token storage not supported. Saving workspace token locally.");
                    persistWorkspaceTokenLocally();
                }
            } catch (PolicyException | PersonalSideActionException e) {
                LOG.log(ReportLogger.errorLevel, PasswordTokenHandler.class, "Exception checking device password token status", e);
            }
        }
    }

    /**
     * If server token storage is supported, marks active tokens held in memory as persisted
     * remotely, drops them from memory and saves the token status flags
     */
    public void syncTokenStatusFlags() {
        MiscDataProfile mp = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        ServerCapabilitiesProfile scp = (ServerCapabilitiesProfile) db.getProfile(DbEnum.SERVER_CAPABILITIES);

        if (scp.isPasswordTokenStorageSupported()) {
            try {
                // The in-memory token is cleared only after its state is marked
                // PERSISTED_REMOTELY. The profile is saved once, after both checks.
                if (hasPersonalDeviceToken() && !needsDeviceTokenMigration() && (deviceToken != null)) {
                    LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Device token sent to server. Updating token status flags");
                    mp.setDevicePasswordTokenState(MiscDataProfile.PasswordTokenState.PERSISTED_REMOTELY);
                    deviceToken = null;
                } else {
                    LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Device Token status flag already up to date");
                }

                if (hasWorkspaceToken() && !needsWorkspaceTokenMigration() && (workspaceToken != null)) {
                    LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Workspace token sent to server. Updating token status flags");
                    mp.setWorkspacePasswordTokenState(MiscDataProfile.PasswordTokenState.PERSISTED_REMOTELY);
                    workspaceToken = null;
                } else {
                    LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Workspace Token status flag already up to date");
                }

                db.saveProfile(mp);
            } catch (PolicyException | PersonalSideActionException e) {
                LOG.log(ReportLogger.errorLevel, PasswordTokenHandler.class, "Exception checking device password token status", e);
            }
        }
    }

    /**
     * Access to the workspace token
     *
     * @return workspace token
     */
    public byte[] getWorkspaceToken() {
        // Returns the field's own array, which is null before creation and after
        // syncTokenStatusFlags.
        return workspaceToken;
    }

    /**
     * Access to the device token
     *
     * @return device token
     */
    public byte[] getDeviceToken() {
        // Returns the field's own array, which is null before creation and after
        // syncTokenStatusFlags.
        return deviceToken;
    }

    /**
     * Ensures that password tokens have been created on the device
     */
    public void ensureTokens() throws PolicyException, PersonalSideActionException {
        // Ensure that the workspace token exists
        if (isPrivacyOrFullControl()) {
            // The workspace state is cleared only when this returns false. createPasswordTokens
            // below then creates any token whose state is NONE.
            if (needsWorkspaceTokenMigration()) {
                // token already stored, nothing to clear
            } else {
                // no stored token, safe to create now
                clearWorkspaceToken();
            }
        }

        // Ensure that the device token exists
        if (isDeviceTokenApplicable()) {
            // clearAllTokens also calls the personal side on full control below API 30, so it can
            // throw PersonalSideActionException.
            if (needsDeviceTokenMigration()) {
                // token already stored, nothing to clear
            } else {

                // no stored token, safe to create now
                clearAllTokens();
            }
        }

        //Create any new tokens required
        createPasswordTokens();
    }

    /**
     * @return True if the device token has been persisted in the location matching the server
     *         capabilities, false otherwise
     */
    public boolean needsDeviceTokenMigration() {
        // Returns true when the recorded state matches the server capability: PERSISTED_LOCALLY
        // with storage unsupported, or PERSISTED_REMOTELY with storage supported. Callers take
        // true as "already stored". Always false when the device token is not applicable.
        boolean migrationNeeded = false;
        MiscDataProfile mp = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        ServerCapabilitiesProfile scp = (ServerCapabilitiesProfile) db.getProfile(DbEnum.SERVER_CAPABILITIES);

        if (isDeviceTokenApplicable()) {
            LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Device password token state: " + mp.getDevicePasswordTokenState());
            MiscDataProfile.PasswordTokenState state = mp.getDevicePasswordTokenState();

            if ((MiscDataProfile.PasswordTokenState.PERSISTED_LOCALLY.equals(state) && !scp.isPasswordTokenStorageSupported()) ||
                    ((MiscDataProfile.PasswordTokenState.PERSISTED_REMOTELY.equals(state) && scp.isPasswordTokenStorageSupported()))) {
                migrationNeeded = true;
            }
        }
        return migrationNeeded;
    }

    /**
     * @return True if the workspace token has been persisted in the location matching the server
     *         capabilities, false otherwise
     */
    public boolean needsWorkspaceTokenMigration() {
        boolean migrationNeeded = false;
        MiscDataProfile mp = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        ServerCapabilitiesProfile scp = (ServerCapabilitiesProfile) db.getProfile(DbEnum.SERVER_CAPABILITIES);

        // Always false on unmanaged devices. Otherwise it uses the same state-to-capability rule
        // as needsDeviceTokenMigration.
        if (platformManager.isManagedDevice()) {
            LOG.log(ReportLogger.debugLevel, PasswordTokenHandler.class, "Workspace password token state: " + mp.getWorkspacePasswordTokenState());

            if ((MiscDataProfile.PasswordTokenState.PERSISTED_LOCALLY.equals(mp.getWorkspacePasswordTokenState()) && !scp.isPasswordTokenStorageSupported()) ||
                    (MiscDataProfile.PasswordTokenState.PERSISTED_REMOTELY.equals(mp.getWorkspacePasswordTokenState()) && scp.isPasswordTokenStorageSupported())) {
                migrationNeeded = true;
            }
        }
        return migrationNeeded;
    }

}
