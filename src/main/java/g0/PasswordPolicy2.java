package g0;

import android.content.IntentFilter;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contract for one password and IT policy implementation. The default methods do nothing or give
 * fixed answers, so an implementation overrides only what it supports.
 */
public interface PasswordPolicy2 {
    int getPolicyCount(Map<String, String> misaBex);

    default void onPasswordResult(boolean isValid) throws PasswordPolicyException {
    }


    Map<String, Object> getPolicyStatus() throws PasswordPolicyException;

    boolean checkAppPermission(@NonNull String permission, boolean unchangeablePermission, @NonNull Set<String> allowedPackageNames, boolean denyPermission);

    /**
     * Never negative.
     */
    @IntRange(from = 0)
    int getPasswordAttempts();

    boolean isApplicationAllowed(@NonNull String workspaceId, @NonNull String packageName) throws PasswordPolicyException;

    boolean isApplicationBlocked(@NonNull String workspaceId, @NonNull String packageName) throws PasswordPolicyException;

    boolean revokeKeyPairAccess(String alias, String packageName) throws v.PolicyException;

    /**
     * Zero is allowed; negative counts are outside the contract.
     */
    void setMaxAttempts(@IntRange(from = 0) int maxAttempts);

    default void onKeyguardChanged(boolean isChanged) {
    }

    void setUnlockAllowed(boolean flag);

    boolean isSetupComplete() throws PasswordPolicyException;

    void enforcePolicies(Map<String, String> misaBex, List<String> errors) throws PasswordPolicyException;

    void recordPolicyErrors(@NonNull Map<String, String> misaBex, @NonNull List<String> errors);

    default void applyPolicies(@NonNull Map<String, String> misaBex, boolean enabled) {
    }

    boolean hasRequiredPolicies(Map<String, String> misaBex);

    default void mergePolicies(@NonNull Map<String, String> original, @NonNull Map<String, String> update) {
    }

    @IntRange(from = 0)
    int getLockTimeout();

    void setLockTimeout(@IntRange(from = 0) int timeout);

    default void onPolicyErrors(@NonNull List<String> misaBexErrors) {

    }

    boolean verifySignature(byte[] sig) throws PasswordPolicyException;

    /**
     * PasswordPolicyBase.promptPasswordChange reads this before prompting and passes it to
     * onKeyguardChanged afterwards.
     */
    default boolean isSupported() {
        return true;
    }

    List<String> getMissingPolicies(Map<String, String> misaBex);

    void addFilter(IntentFilter filter, int priority);

    void applyPolicy(Map<String, String> policyStatus);

    default boolean isChangeRequired() {
        return false;
    }

    /**
     * Relaxes password enforcement while the user sets a password; returns whether it was relaxed,
     * for restorePasswordEnforcement. Policies without such enforcement relax nothing.
     */
    default boolean disablePasswordEnforcement() {
        return false;
    }

    default void restorePasswordEnforcement(boolean disabled) {
    }

    boolean isAdminActive() throws PasswordPolicyException;

    void activateAdmin() throws PasswordPolicyException;

    boolean isPolicyCompliant();

    boolean isPasswordSet() throws PasswordPolicyException;

    boolean isLockscreenSet() throws PasswordPolicyException;

    default void enforceNumericPassword() throws PasswordPolicyException {
    }

    boolean isPasswordSufficient();

    /**
     * Policies that set no password expiration never report the password as expired.
     */
    default boolean isPasswordExpired() {
        return false;
    }

    /**
     * Without a separate personal profile the personal password is the one device password.
     */
    default boolean isPersonalPasswordSufficient() {
        return isPasswordSufficient();
    }

    default boolean isPersonalPasswordExpired() {
        return isPasswordExpired();
    }

    /**
     * Asks the user for a password meeting the required quality. Policies without such a
     * requirement have nothing to enforce.
     */
    default void enforceRequiredPasswordQuality() throws v.PolicyException {
    }

    boolean isEncryptionActive();

    default boolean isWipeRequired() {
        return false;
    }

    boolean isAvailable();

    void applyDeviceSettings(Map<String, String> misaBex) throws PasswordPolicyException;

    void setKeyguardDisabled(boolean isDisabled);

    /**
     * Policies that hold no reset password token have none to clear or report as active.
     */
    default boolean clearResetPasswordToken() {
        return false;
    }

    default boolean isResetPasswordTokenActive() {
        return false;
    }

    boolean validatePolicies(Map<String, String> misaBex);

    /**
     * By default nothing is kept: a new empty map is returned, never the input.
     */
    default Map<String, String> filterPolicies(@NonNull Map<String, String> misaBex) {
        return new HashMap<>(0);
    }

    default boolean isLockRequired() {
        return false;
    }

    default void logPolicies(@NonNull Map<String, String> misaBex) {
    }
}
