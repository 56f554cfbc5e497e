package password;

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


    Map<String, Object> getPolicyStatus() throws PasswordPolicyException, policy.PolicyException;

    boolean checkAppPermission(@NonNull String permission, boolean unchangeablePermission, @NonNull Set<String> allowedPackageNames, boolean denyPermission);

    /**
     * Never negative.
     */
    @IntRange(from = 0)
    int getPasswordAttempts();

    boolean isApplicationAllowed(@NonNull String workspaceId, @NonNull String packageName) throws PasswordPolicyException, policy.PolicyException;

    boolean isApplicationBlocked(@NonNull String workspaceId, @NonNull String packageName) throws PasswordPolicyException;

    boolean revokeKeyPairAccess(String alias, String packageName) throws policy.PolicyException;

    /**
     * Sets or clears the always-on VPN package. A policy with no VPN control applies nothing and
     * reports false.
     */
    default boolean setForceVpn(String packageName, boolean isForWork, Set<String> disallowedPackages,
            boolean allowAppsOnDeviceEnabled) {
        return false;
    }

    /**
     * Zero is allowed; negative counts are outside the contract.
     */
    void setMaxAttempts(@IntRange(from = 0) int maxAttempts);

    default void onKeyguardChanged(boolean isChanged) {
    }

    void setUnlockAllowed(boolean flag);

    boolean isSetupComplete() throws PasswordPolicyException;

    void enforcePolicies(Map<String, String> misaBex, List<String> errors) throws PasswordPolicyException, policy.PolicyException;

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
    default void enforceRequiredPasswordQuality() throws policy.PolicyException {
    }

    /**
     * Asks the user for a personal password meeting the required quality. Policies without such a
     * requirement have nothing to enforce.
     */
    default void enforcePasswordQuality(boolean enforceQuality) throws policy.PolicyException {
    }

    boolean isEncryptionActive();

    /**
     * Requires the internal storage to be encrypted. Policies without an encryption requirement
     * have nothing to enforce.
     */
    default void enforceInternalStorageEncryption() throws policy.PolicyException {
    }

    default boolean isWipeRequired() throws policy.PolicyException {
        return false;
    }

    boolean isAvailable();

    void applyDeviceSettings(Map<String, String> misaBex) throws PasswordPolicyException;

    void setKeyguardDisabled(boolean isDisabled);

    /** Policies do not read the keyguard state back, so it counts as enabled. */
    default boolean isKeyguardDisabled() {
        return false;
    }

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

    /**
     * Readies misaBex for the activation checks against the previously applied policies (null on
     * a first activation). Policies that keep no previous state have nothing to ready.
     */
    default void prepare(Map<String, String> misaBex, Map<String, String> previous) {
    }

    /**
     * 0 when the storage encryption that misaBex requires is in place; 1, 2 or 3 when the external
     * storage, the internal storage or both still need encrypting. Policies that cannot require
     * encryption report 0.
     */
    default int getStorageEncryptionStatus(Map<String, String> misaBex) {
        return 0;
    }

    /**
     * Enforces misaBex at activation, where the errors are not reported back and a password
     * policy failure fails the activation as a policy error.
     */
    default void enforcePolicies(Map<String, String> misaBex) throws policy.PolicyException {
        try {
            enforcePolicies(misaBex, new java.util.ArrayList<>());
        } catch (PasswordPolicyException e) {
            throw new policy.PolicyException(e.errorCode, e.getMessage());
        }
    }

    /** Policies applied as they are enforced have nothing left to commit. */
    default void commitPolicies() {
    }

    /**
     * Restrictive mode hides and disables the apps outside the allow list; only a policy that
     * keeps such a mode turns it on.
     */
    default boolean isRestrictive() {
        return false;
    }

    /** The default runtime permission policy; 0 (prompt) for policies that set none. */
    default int getPermissionPolicy() throws policy.PolicyException {
        return 0;
    }
}
