package policycontroller;

import android.content.IntentFilter;

import androidx.annotation.NonNull;

import password.PasswordPolicyException;
import passwordpolicy.PasswordPolicyDefaults;
import policy.PolicyException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the device policy controllers that PlatformManager picks as a PasswordPolicy2 for AFW
 * activation types. The controllers answer the policy questions under their own names; the
 * PasswordPolicy2 calls are passed on to them. Where the controllers use two names for one step,
 * the first passes on to the second, so a controller overrides whichever name it uses. The rest
 * give the no-permission answers of passwordpolicy.PasswordPolicyDefaults.
 */
abstract class PolicyControllerBase extends PasswordPolicyDefaults {

    public abstract boolean isEncryptionEnabled();

    /**
     * @return how many of the given policies are applied
     */
    public abstract int getPolicyStatus(Map<String, String> requiredPolicies);

    public abstract boolean isPasswordSufficientNow();

    public abstract boolean isDebuggingRestricted();

    public abstract void setVerifyAppsEnforced(boolean verifyAppsEnabled);

    public abstract boolean isVerifyAppsEnabled();

    public abstract void copyAppPolicy(Map<String, String> currentPolicies, Map<String, String> requiredPolicies);

    public abstract int getPermissionPolicy();

    public abstract void setPermissionPolicy(int policy);

    public abstract void launchSetNewPassword();

    public abstract boolean applyRestrictions(Map<String, String> updates);

    public void addIntentFilter(IntentFilter filter, int priority) {
    }

    public void registerIntentFilter(IntentFilter filter, int priority) {
        addIntentFilter(filter, priority);
    }

    public Map<String, Object> getPolicyValues() {
        return new HashMap<>();
    }

    public void applyPolicy(Map<String, String> policies, List<String> changedKeys) throws PolicyException, PasswordPolicyException {
    }

    public void applyFullControlPolicies(Map<String, String> policies, List<String> changedKeys) throws PolicyException, PasswordPolicyException {
        applyPolicy(policies, changedKeys);
    }

    public void applyRestrictions(Map<String, String> policies, List<String> changedKeys) {
    }

    public void applyKeyPolicies(Map<String, String> policies, List<String> changedKeys) {
        applyRestrictions(policies, changedKeys);
    }

    public void applyItPolicies(Map<String, String> policies) {
    }

    public void applyPersonalItPolicies(Map<String, String> policies) {
        applyItPolicies(policies);
    }

    public List<String> getPolicyKeys(Map<String, String> policies) {
        return new ArrayList<>();
    }

    public List<String> getSupportedKeys(Map<String, String> policies) {
        return getPolicyKeys(policies);
    }

    public void applyRestrictionKeys(List<String> keys) {
    }

    public void applyPolicyState(Map<String, String> currentPolicies, Map<String, String> previousPolicies) {
        copyAppPolicy(currentPolicies, previousPolicies);
    }

    public void onPolicyUpdate(Map<String, String> currentPolicies, Map<String, String> previousPolicies) {
        applyPolicyState(currentPolicies, previousPolicies);
    }

    public boolean isPolicyEnabled() {
        return true;
    }

    public boolean isRestrictionEnabled() {
        return false;
    }

    public boolean isPasswordManaged() {
        return isRestrictionEnabled();
    }

    public void changePassword() {
        launchSetNewPassword();
    }

    public void enforcePasswordReset() {
        changePassword();
    }

    public void setRestrictionLevel(int value) {
    }

    public void setPasswordAttempts(int attempts) {
        setRestrictionLevel(attempts);
    }

    public void notifyPolicyChange(Map<String, String> policies, boolean enabled) {
    }

    public void setAuditRetention(int retentionDays) {
    }

    public void resetPolicies() {
    }

    @Override
    public int getPolicyCount(Map<String, String> misaBex) {
        return getPolicyStatus(misaBex);
    }

    @Override
    public Map<String, Object> getPolicyStatus() {
        return getPolicyValues();
    }

    @Override
    public void enforcePolicies(Map<String, String> misaBex, List<String> errors) throws PolicyException, PasswordPolicyException {
        applyFullControlPolicies(misaBex, errors);
    }

    @Override
    public void recordPolicyErrors(@NonNull Map<String, String> misaBex, @NonNull List<String> errors) {
        applyKeyPolicies(misaBex, errors);
    }

    @Override
    public void applyDeviceSettings(Map<String, String> misaBex) {
        applyPersonalItPolicies(misaBex);
    }

    @Override
    public List<String> getMissingPolicies(Map<String, String> misaBex) {
        return getSupportedKeys(misaBex);
    }

    @Override
    public void addFilter(IntentFilter filter, int priority) {
        registerIntentFilter(filter, priority);
    }

    @Override
    public void onPolicyErrors(@NonNull List<String> misaBexErrors) {
        applyRestrictionKeys(misaBexErrors);
    }

    @Override
    public void mergePolicies(@NonNull Map<String, String> original, @NonNull Map<String, String> update) {
        onPolicyUpdate(original, update);
    }

    @Override
    public boolean isSupported() {
        return isPolicyEnabled();
    }

    @Override
    public boolean isPolicyCompliant() {
        return isPasswordSufficientNow();
    }

    @Override
    public boolean isEncryptionActive() {
        return isEncryptionEnabled();
    }

    @Override
    public boolean validatePolicies(Map<String, String> misaBex) {
        return applyRestrictions(misaBex);
    }

    @Override
    public void setMaxAttempts(int maxAttempts) {
        setPasswordAttempts(maxAttempts);
    }

    @Override
    public void applyPolicies(@NonNull Map<String, String> misaBex, boolean enabled) {
        notifyPolicyChange(misaBex, enabled);
    }

    @Override
    public boolean isPasswordSet() {
        return false;
    }

    @Override
    public boolean isLockscreenSet() {
        return isPasswordSufficientNow();
    }
}
