package passwordpolicy;

import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;

import app.config.ActivityLauncher;
import policy.PolicyException;

import java.util.List;
import java.util.Map;

/**
 * Base of the password policies that PlatformManager picks for USER_PRIVACY and ANDROID_MANAGEMENT.
 * A subclass answers the policy questions under its own names; the PasswordPolicy2 calls are passed
 * on to them, and the rest give the no-permission answers of PasswordPolicyDefaults.
 */
public abstract class BasePasswordPolicy extends PasswordPolicyDefaults {

    public BasePasswordPolicy(Context context, ComponentName componentName, ActivityLauncher launcher) throws PolicyException {
    }

    public abstract boolean isPolicySupported();

    public abstract void applyPolicies(Map<String, String> policies);

    public abstract Map<String, Object> getPolicyValues();

    public abstract boolean isEncryptionEnabled();

    public abstract boolean isPasswordRequired();

    /**
     * @return how many of the given policies are applied
     */
    public abstract int countMatches(Map<String, String> policies);

    public abstract int getMaxAttempts();

    public abstract void checkPolicies(Map<String, String> policies, List<String> errors);

    public abstract void validatePolicies(Map<String, String> policies, List<String> errors);

    public abstract void reset();

    public abstract void updatePolicies(Map<String, String> policies);

    public abstract boolean isStorageEncrypted();

    public abstract boolean isPolicyEnforced(Map<String, String> policies);

    @Override
    public boolean isSupported() {
        return isPolicySupported();
    }

    @Override
    public void applyPolicy(Map<String, String> policyStatus) {
        applyPolicies(policyStatus);
    }

    @Override
    public int getPolicyCount(Map<String, String> misaBex) {
        return countMatches(misaBex);
    }

    @Override
    public Map<String, Object> getPolicyStatus() {
        return getPolicyValues();
    }

    @Override
    public void enforcePolicies(Map<String, String> misaBex, List<String> errors) {
        checkPolicies(misaBex, errors);
    }

    @Override
    public void recordPolicyErrors(@NonNull Map<String, String> misaBex, @NonNull List<String> errors) {
        validatePolicies(misaBex, errors);
    }

    @Override
    public boolean validatePolicies(Map<String, String> misaBex) {
        return isPolicyEnforced(misaBex);
    }

    @Override
    public void applyDeviceSettings(Map<String, String> misaBex) {
        updatePolicies(misaBex);
    }

    @Override
    public int getPasswordAttempts() {
        return getMaxAttempts();
    }

    @Override
    public boolean isPasswordSet() {
        return isPasswordRequired();
    }

    @Override
    public boolean isEncryptionActive() {
        return isEncryptionEnabled();
    }

    @Override
    public boolean isPolicyCompliant() {
        return true;
    }

    @Override
    public boolean isLockscreenSet() {
        return false;
    }

    @Override
    public boolean isPasswordSufficient() {
        return isLockscreenSet();
    }
}
