package password;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import app.device2.ConfigUtils;

import com.garrobex.emalib.util.WipeMessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.config.ActivityLauncher;
import logging.ReportLogger;

/**
 * Gives default answers for most PasswordPolicy2 methods. Construction fails if the device policy
 * service is unavailable.
 */
public abstract class PasswordPolicyBase implements PasswordPolicy2 {

    // A list of possible strings for valid encryption statuses
    // The order of this array MUST follow the order of the ENCRYPTION_STATUS_ values in the
    // DevicePolicyManager class
    protected static final String[] STORAGE_ENCRYPTION_STATES = {"UNSUPPORTED", "INACTIVE", "ACTIVATING",
            "ACTIVE", "ACTIVE_DEFAULT_KEY", "ACTIVE_PER_USER"};
    protected final DevicePolicyManager devicePolicyManager;
    protected final Context context;
    protected final ComponentName adminComponent;
    protected final ReportLogger logger = ReportLogger.getInstance();
    protected final ActivityLauncher activityLauncher;

    public PasswordPolicyBase(Context context, ComponentName adminComponent, ActivityLauncher activityLauncher) throws PasswordPolicyException {
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager == null) {
            // failWith always throws, so the fields below are never assigned when the service is
            // null.
            failWith("Failed to get device policy service");
        }
        this.context = context;
        this.adminComponent = adminComponent;
        this.activityLauncher = activityLauncher;
    }

    @Override
    public int getPasswordAttempts(){
        return 0;
    }

    @Override
    public boolean checkAppPermission(@NonNull String permission,
                                      boolean unchangeablePermission,
                                      @NonNull Set<String> allowedPackageNames,
                                      boolean denyPermission){
        return false;
    }

    @Override
    public void setMaxAttempts(@IntRange(from = 0) int maxAttempts){
        return;
    }

    @Override
    public List<String> getMissingPolicies(Map<String, String> misaBex){
        return new ArrayList<>();
    }

    protected void setPasswordQuality(int quality) {
        devicePolicyManager.setPasswordQuality(adminComponent, quality);
    }

    @Override
    public boolean isPasswordSufficient() {
        return devicePolicyManager.isActivePasswordSufficient();
    }

    protected boolean isStorageUnencrypted() {
        // Only INACTIVE counts as unencrypted; UNSUPPORTED and ACTIVATING return false.
        return DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE == getEncryptionStatus();
    }

    protected boolean isEncryptionRequired(Map<String, String> misaBex) {
        return ConfigUtils.getBooleanOrDefault(misaBex, "set.require.device.encryption",
                false);
    }

    /**
     * Only device (internal storage) encryption is required here, so the answer is 2 or 0.
     */
    @Override
    public int getStorageEncryptionStatus(Map<String, String> misaBex) {
        return isEncryptionRequired(misaBex) && isStorageUnencrypted() ? 2 : 0;
    }

    @Override
    @SuppressLint("InlinedApi")
    public boolean isEncryptionActive() {
        int status = getEncryptionStatus();
        // Only the three ACTIVE variants count; ACTIVATING does not.
        return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER;
    }

    protected void filterOutPolicy(Map<String, String> policyMap, String key) {
        logger.log(ReportLogger.debugLevel, getClass(), "Filter out inapplicable IT policy: " + key);
        // Removes the key from the caller's map in place.
        policyMap.remove(key);
    }

    /**
     * Prompts for a password change and returns once this is complete.
     *
     * @return A value representing whether the dialog was displayed or not.
     */
    protected Outcome promptPasswordChange() {
        Outcome outcome = Outcome.NOT_NEEDED;
        if (!isPasswordSufficient()) {
            // Read before the prompt and passed to onKeyguardChanged after it, whatever the
            // outcome.
            boolean isLockRequired = isSupported();
            // Blocks until the password change activity reports its result.
            if (PasswordChangeWaiter.requestPasswordChange(context, false, getDefaultMessage(), activityLauncher)) {
                // A true result alone is not enough; the password must also now meet the policy.
                if (!isPasswordSufficient()) {
                    outcome = Outcome.ERROR;
                } else {
                    outcome = Outcome.DISPLAYED;
                }
            } else {
                outcome = Outcome.ERROR;

                if (!isPasswordSufficient()) {
                    logger.log(ReportLogger.infoLevel, getClass(), "Password change dialog response insufficient. Displaying prompt again");
                    // The retry's outcome is not used, so this path returns ERROR even if a later
                    // prompt succeeds. Prompts repeat until one returns true or the password
                    // becomes sufficient.
                    promptPasswordChange();
                } else {
                    logger.log(ReportLogger.debugLevel, getClass(), "Password is sufficient despite RESULT_CANCELLED response");
                    outcome = Outcome.DISPLAYED;
                }
            }
            onKeyguardChanged(isLockRequired);
        }
        return outcome;
    }

    @Override
    public boolean isPolicyCompliant() {
        return false;
    }

    public boolean isPasswordExpired() {
        long expiration = devicePolicyManager.getPasswordExpiration(adminComponent);
        long currentTime = System.currentTimeMillis();
        logger.log(ReportLogger.infoLevel, getClass(), "Expiration:  " + expiration);
        logger.log(ReportLogger.infoLevel, getClass(), "CurrentTime: " + currentTime);
        // 0 means no password expiration is set
        return expiration != 0 && currentTime >= expiration;
    }

    protected WipeMessageType getDefaultMessage() {
        return WipeMessageType.DEFAULT_MESSAGE;
    }

    /**
     * @return the numeric device encoding status, from one of:
     * ENCRYPTION_STATUS_UNSUPPORTED, ENCRYPTION_STATUS_INACTIVE, ENCRYPTION_STATUS_ACTIVATING,
     * ENCRYPTION_STATUS_ACTIVE, ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY,
     * ENCRYPTION_STATUS_ACTIVE_PER_USER
     */
    public int getEncryptionStatus() {
        int encryptionStatus = devicePolicyManager.getStorageEncryptionStatus();

        // Statuses 0 to 5 map to the names above; larger ones are logged by number only.
        if (encryptionStatus < STORAGE_ENCRYPTION_STATES.length) {
            logger.log(ReportLogger.infoLevel, getClass(), "Device storage encryption status is " + STORAGE_ENCRYPTION_STATES[encryptionStatus]);
        } else {
            logger.log(ReportLogger.warningLevel, getClass(), "Cannot get encryption status name, encryption status number is " + encryptionStatus);
        }
        return encryptionStatus;
    }

    protected int getPasswordQuality() {
        return devicePolicyManager.getPasswordQuality(adminComponent);
    }

    protected final void failWithCause(String message, Throwable cause) throws PasswordPolicyException {
        throw new PasswordPolicyException(message, cause);
    }

    protected final void failWith(String message) throws PasswordPolicyException {
        throw new PasswordPolicyException(message);
    }

    @Override
    public boolean isApplicationAllowed(@NonNull String workspaceId, @NonNull String packageName) {
        return false;
    }

    @Override
    public boolean isApplicationBlocked(@NonNull String workspaceId, @NonNull String packageName){
        return false;
    }

    @Override
    public void setUnlockAllowed(boolean unlockAllowed) {
        return;
    }

    @Override
    public boolean isSetupComplete() throws PasswordPolicyException {
        return true;
    }

    @Override
    public boolean hasRequiredPolicies(Map<String, String> misaBex) {
        return false;
    }

    @Override
    public int getLockTimeout() {
        return 0;
    }

    @Override
    public void setLockTimeout(@IntRange(from = 0) int timeout) {
    }

    @Override
    public boolean verifySignature(byte[] sig) throws PasswordPolicyException {
        return false;
    }

    @Override
    public boolean isAdminActive() throws PasswordPolicyException {
        return false;
    }

    @Override
    public void enforceNumericPassword() throws PasswordPolicyException {
        final int quality = getPasswordQuality();
        // Raises quality only when it is below numeric; a stricter existing quality is left as it
        // is.
        if (quality < DevicePolicyManager.PASSWORD_QUALITY_NUMERIC){
            setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        }
        Outcome success = promptPasswordChange();
        // The previous quality is restored after the prompt whether or not it succeeded.
        if (quality != DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
            // Return the password quality to the previous value.
            setPasswordQuality(quality);
        }
        // Only ERROR fails; NOT_NEEDED means the current password already met numeric quality.
        if (success == Outcome.ERROR) {
            throw new PasswordPolicyException("failed to enforce numeric password quality");
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * DISPLAYED: prompt ended with a sufficient password. NOT_NEEDED: it was already sufficient.
     * ERROR: still insufficient.
     */
    protected enum Outcome {
        DISPLAYED, NOT_NEEDED, ERROR
    }
}
