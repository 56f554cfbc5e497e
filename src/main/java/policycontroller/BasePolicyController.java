/*
 * Wraps the platform DevicePolicyManager and UserManager for one admin component, giving
 * subclasses shared checks for storage encryption, password sufficiency and expiry, always-on VPN,
 * key-pair grants, the verify-apps restriction and the reset-password token. Several overrides are
 * no-ops or return fixed defaults for subclasses to replace. The constructor must succeed before
 * any method runs, because every query goes through the manager it obtains. Password enforcement
 * runs from enforceRequiredPasswordQuality into displayPasswordChangeDialog, which checks
 * sufficiency, asks PasswordChangeWaiter to prompt the user, then checks again.
 */
package policycontroller;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;

import com.garrobex.emalib.util.CryptoHelper;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.WipeMessageType;

import password.PasswordChangeWaiter;
import password.PasswordPolicy2;
import policy.PolicyEnforcer;
import policy.PolicyException;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Set;

import app.config.ActivityLauncher;
import app.config.PreferredActivityManager;
import logging.ReportLogger;

abstract class BasePolicyController extends PolicyControllerBase {

    /**
     * Indexed directly by the raw storage encryption status, so the order must match the platform
     * ENCRYPTION_STATUS_* values, where 3 maps to "ACTIVE" and 5 to "ACTIVE_PER_USER".
     */
    private static final String[] encryptionStatusNames = {"UNSUPPORTED", "INACTIVE", "ACTIVATING", "ACTIVE", "ACTIVE_DEFAULT_KEY", "ACTIVE_PER_USER"};
    protected final Context context;
    protected final ReportLogger logger = ReportLogger.getInstance();
    protected final ComponentName componentName;
    final PolicyEnforcer policyBridge;
    protected final DevicePolicyManager devicePolicyManager;
    protected final ActivityLauncher activityLauncher;
    protected final UserManager userManager;
    protected KnoxLicenseKeyType licenseKeyType = KnoxLicenseKeyType.none;

    /**
     * Throws PolicyException when the device policy service is unavailable, and assigns the fields
     * only after that check passes.
     */
    BasePolicyController(final Context context, final ComponentName componentName, final ActivityLauncher activityLauncher,
                         final PreferredActivityManager preferredActivityManager) throws PolicyException {

        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager == null) {
            throw new PolicyException("Failed to get device policy service");
        } else {
            // When the fixed package is the profile owner, the enforcer gets the parent-profile
            // instance as its second manager so its actions reach the parent user. Otherwise the
            // same manager is passed twice.
            final DevicePolicyManager dpm = devicePolicyManager.isProfileOwnerApp("com.brarovia.mobilefusion.client") ? devicePolicyManager
                    .getParentProfileInstance(componentName) : devicePolicyManager;
            this.context = context;
            this.componentName = componentName;
            userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            policyBridge = new PolicyEnforcer(devicePolicyManager, userManager, context, componentName, dpm, preferredActivityManager);
            this.activityLauncher = activityLauncher;
        }
    }

    /**
     * Base behaviour is a no-op.
     */
    @Override
    public void applyPolicy(final Map<String, String> updates) {
        // no-op
    }

    /**
     * Always reports zero attempts here.
     */
    @Override
    public int getPasswordAttempts() {
        return 0;
    }

    /**
     * Logs a readable name for statuses inside the table and a warning with the raw number for
     * anything past it. The status is returned unchanged in both cases.
     */
    private int getStorageEncryptionStatus() {
        final int currentStatus = devicePolicyManager.getStorageEncryptionStatus();
        if (currentStatus < encryptionStatusNames.length) {
            logger.log(ReportLogger.infoLevel, getClass(), "Device storage encryption status is " + encryptionStatusNames[currentStatus]);
        } else {
            logger.log(ReportLogger.warningLevel, getClass(), "Cannot get encryption status name, encryption status number is " + currentStatus);
        }
        return currentStatus;
    }

    @Override
    public boolean isEncryptionEnabled() {
        // Only the three active variants count. ACTIVATING (2), INACTIVE and UNSUPPORTED all give
        // false.
        final int activeEncryptionStatuses = getStorageEncryptionStatus();
        return activeEncryptionStatuses == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                || activeEncryptionStatuses == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY
                || activeEncryptionStatuses == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER;
    }

    @Override
    public boolean isPasswordSufficient() {
        final boolean result = devicePolicyManager.isActivePasswordSufficient();
        logger.log(ReportLogger.debugLevel, getClass(), "dpm.isActivePasswordSufficient returned " + result);
        return result;
    }

    @Override
    public boolean isPasswordExpired() {
        // The platform returns 0 when no expiration is set, so 0 never counts as expired. With an
        // expiration of 1000 and a current time of 1000, the >= test reports expired.
        final long expiration = devicePolicyManager.getPasswordExpiration(componentName);
        final long currentTime = System.currentTimeMillis();
        logger.log(ReportLogger.infoLevel, getClass(), "Expiration:  " + expiration);
        logger.log(ReportLogger.infoLevel, getClass(), "CurrentTime: " + currentTime);
        return (expiration != 0 && currentTime >= expiration);
    }

    /**
     * Fixed default status of 0.
     */
    @Override
    public int getPolicyStatus(final Map<String, String> requiredPolicies) {
        return 0;
    }

    /**
     * isForWork is passed as the lockdown flag and disallowedPackages as the lockdown allowlist.
     * Any exception the platform throws, such as for a package that is not a VPN, is logged as a
     * warning and turned into false.
     */
    @Override
    public boolean setForceVpn(String packageName, boolean isForWork, Set<String> disallowedPackages, boolean allowAppsOnDeviceEnabled) {
        try {
            devicePolicyManager.setAlwaysOnVpnPackage(componentName, packageName, isForWork, disallowedPackages);
            logger.log(ReportLogger.debugLevel, getClass(), "setForceVPN result: successful" + ", packageName: " + packageName + ", isForWork: " + isForWork);
            return true;
        } catch (Exception e) {
            logger.logWithException(ReportLogger.warningLevel, getClass(), "setForceVPN result: unsuccessful", e);
            return false;
        }
    }

    @Override
    public void setLockTimeout(int seconds) {
        // no-op
    }

    /**
     * Passing true makes the check run against the parent profile.
     */
    @Override
    public boolean isPersonalPasswordSufficient() {
        return isPasswordSufficientFor(true);
    }

    /**
     * Queries only this manager instance, with no parent-profile or API-level branching.
     */
    @Override
    public boolean isPasswordSufficientNow() {
        return devicePolicyManager.isActivePasswordSufficient();
    }

    /**
     * Returns NOT_NEEDED without prompting when the password already passes. When the waiter
     * reports success, it returns DISPLAYED if the password now passes and ERROR if it still
     * fails. When the waiter reports failure, it returns DISPLAYED if the password happens to pass
     * anyway. Otherwise it prompts again through a nested call, and this call returns ERROR.
     */
    PasswordChangeResult displayPasswordChangeDialog(final boolean isPasswordSufficientForWork) {

        PasswordChangeResult result = PasswordChangeResult.NOT_NEEDED;
        if (!isPasswordSufficientFor(isPasswordSufficientForWork)) {
            if (PasswordChangeWaiter.requestPasswordChange(context, isPasswordSufficientForWork, getMessageType(isPasswordSufficientForWork), activityLauncher)) {
                if (!isPasswordSufficientFor(isPasswordSufficientForWork)) {
                    return PasswordChangeResult.ERROR;
                }
            } else {
                result = PasswordChangeResult.ERROR;
                if (!isPasswordSufficientFor(isPasswordSufficientForWork)) {
                    logger.log(ReportLogger.infoLevel, getClass(), "Password change dialog response insufficient. Displaying prompt again");
                    // Each nested level prompts again while the waiter keeps failing and the
                    // password stays insufficient. This outer call still returns the ERROR already
                    // set.
                    displayPasswordChangeDialog(isPasswordSufficientForWork);
                    return result;
                } else {
                    logger.log(ReportLogger.debugLevel, getClass(), "Password is sufficient despite RESULT_CANCELLED response");
                }
            }
            // Reached after a successful prompt with a sufficient password, or after a failed
            // prompt whose password passes anyway.
            result = PasswordChangeResult.DISPLAYED;
        }
        return result;
    }

    /**
     * true queries the parent-profile instance. On Android 12 (S) and later that uses the
     * device-requirement check, and earlier releases use isActivePasswordSufficient. false queries
     * this manager directly.
     */
    private boolean isPasswordSufficientFor(final boolean isPasswordSufficientForWork) {
        return isPasswordSufficientForWork ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? devicePolicyManager.getParentProfileInstance(componentName).isActivePasswordSufficientForDeviceRequirement() : devicePolicyManager
                .getParentProfileInstance(componentName).isActivePasswordSufficient()) : devicePolicyManager.isActivePasswordSufficient();
    }

    @Override
    public boolean isDebuggingRestricted() {
        return userManager.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES);
    }

    /**
     * The workspace message is chosen only when the fixed package is the profile owner and the
     * flag is false. Every other combination gets the default message.
     */
    protected WipeMessageType getMessageType(boolean isActiveSync) {
        return devicePolicyManager.isProfileOwnerApp("com.brarovia.mobilefusion.client") && !isActiveSync ? WipeMessageType.MESSAGE_FOR_WORKSPACE
                : WipeMessageType.DEFAULT_MESSAGE;
    }

    /**
     * Empty input throws, and a package that is not installed returns false without attempting a
     * grant. A grant refused by the platform throws, and true means access was granted.
     */
    @Override
    public boolean isApplicationAllowed(final String alias, final String packageName) throws PolicyException {

        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(packageName)) {
            throw new PolicyException("Empty alias or package name provided when granting keypair access");
        }

        if (!policyBridge.isPackageInstalled(packageName)) {
            logger.log(ReportLogger.debugLevel, getClass(), "Package " + packageName + " not installed");
            return false; // Package not installed
        }

        if (!devicePolicyManager.grantKeyPairToApp(componentName, alias, packageName)) {
            throw new PolicyException("Unable to grant keypair access for alias [" + alias + "] to application [" + packageName + "]");
        }

        return true;

    }

    @Override
    public void setKeyguardDisabled(final boolean isDisabled) {
        // no-op
    }

    /**
     * Mirrors isApplicationAllowed. Empty input throws, a missing package returns false, a refused
     * revoke throws, and true means access was revoked.
     */
    @Override
    public boolean revokeKeyPairAccess(final String alias, final String packageName) throws PolicyException {
        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(packageName)) {
            throw new PolicyException("Empty alias or package name provided when revoking keypair access");
        }

        if (!policyBridge.isPackageInstalled(packageName)) {
            logger.log(ReportLogger.debugLevel, getClass(), "Package " + packageName + " not installed");
            return false;// Package not installed
        }

        if (!devicePolicyManager.revokeKeyPairFromApp(componentName, alias, packageName)) {
            throw new PolicyException("Unable to revoke keypair access for alias [" + alias + "] to application [" + packageName + "]");
        }

        return true;

    }

    /**
     * Adds or clears ENSURE_VERIFY_APPS for this admin. isVerifyAppsEnabled reads the same
     * restriction back.
     */
    @Override
    public void setVerifyAppsEnforced(boolean verifyAppsEnabled) {
        if (verifyAppsEnabled) {
            devicePolicyManager.addUserRestriction(componentName, UserManager.ENSURE_VERIFY_APPS);
        } else {
            devicePolicyManager.clearUserRestriction(componentName, UserManager.ENSURE_VERIFY_APPS);
        }
    }

    @Override
    public boolean clearResetPasswordToken() {
        // Result is returned as the platform reports it and logged at debug level.
        final boolean result = devicePolicyManager.clearResetPasswordToken(componentName);
        logger.log(ReportLogger.debugLevel, getClass(), "clearResetPasswordToken result: " + result);
        return result;
    }

    /**
     * Base default reports that the required policies are not met.
     */
    @Override
    public boolean hasRequiredPolicies(Map<String, String> policies) {
        return false;
    }

    /**
     * Copies the required system app enable policy into the current policies under its ".current" key.
     *
     * @param currentPolicies the currentPolicies if any
     * @param requiredPolicies require policies that should be copied
     */
    @Override
    public void copyAppPolicy(final Map<String, String> currentPolicies, final Map<String, String> requiredPolicies) {

        // A null requiredPolicies leaves currentPolicies untouched. If the key is absent, null is
        // stored under the ".current" key. currentPolicies must not be null whenever
        // requiredPolicies is present.
        if (requiredPolicies != null) {
            currentPolicies.put("enable.system.app.current", requiredPolicies.get("enable.system.app"));
        }

    }

    @Override
    public int getPermissionPolicy() {
        // Reads back the platform value directly, while setPermissionPolicy below changes nothing.
        return devicePolicyManager.getPermissionPolicy(componentName);
    }

    @Override
    public void setPermissionPolicy(int policy) {
        // do nothing
    }

    /**
     * Decrypts the input with GCM through CryptoHelper and installs the plaintext as the
     * reset-password token. A decryption or security failure logs an error and leaves the result
     * false, and the final result is logged on every path.
     */
    @Override
    public boolean verifySignature(final byte[] encryptedToken) {

        boolean result = false;

        try {

            final CryptoHelper cryptoHelper = new CryptoHelper();
            result = devicePolicyManager.setResetPasswordToken(componentName, cryptoHelper.decryptGcm(encryptedToken));

        } catch (GeneralSecurityException | SecurityException e) {

            logger.log(ReportLogger.errorLevel, getClass(), "Unable to decrypt password token");
        }

        logger.log(ReportLogger.debugLevel, getClass(), "setResetPasswordToken result: " + result);
        return result;
    }

    @Override
    public boolean isResetPasswordTokenActive() {

        final boolean result = devicePolicyManager.isResetPasswordTokenActive(componentName);
        logger.log(ReportLogger.debugLevel, getClass(), "Reset password token active: " + result);
        return result;
    }

    @Override
    public void launchSetNewPassword() {
        // NEW_TASK lets the intent start from a non-activity context, and SINGLE_TOP avoids
        // stacking a second copy on top of itself. The launcher may start it now or defer it.
        final Intent resetPasswordIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        resetPasswordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activityLauncher.startOrDeferActivity(resetPasswordIntent, false);
    }

    @Override
    public void enforceRequiredPasswordQuality() throws PolicyException {
        // false selects the check on this manager instance rather than the parent profile. Only
        // ERROR throws, so NOT_NEEDED and DISPLAYED both pass silently.
        if (displayPasswordChangeDialog(false) == PasswordChangeResult.ERROR) {
            throw new PolicyException("failed to enforce required password quality");
        }
    }

    @Override
    public boolean isVerifyAppsEnabled() {
        // Verification counts as enabled only while the ENSURE_VERIFY_APPS restriction is present.
        return userManager.hasUserRestriction(UserManager.ENSURE_VERIFY_APPS);
    }

    /**
     * Base default applies nothing and reports false.
     */
    @Override
    public boolean applyRestrictions(final Map<String, String> updates) {
        return false;
    }

    /**
     * Outcome of displayPasswordChangeDialog. NOT_NEEDED means no prompt was required, DISPLAYED
     * means a prompt ended with a sufficient password, and ERROR means it did not.
     */
    protected enum PasswordChangeResult {
        DISPLAYED, NOT_NEEDED, ERROR
    }
}
