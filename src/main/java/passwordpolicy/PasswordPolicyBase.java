package passwordpolicy;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import app.config.ActivityLauncher;
import policy.PolicyException;

import java.util.List;
import java.util.Map;

/**
 * Base of the password policies that PlatformManager picks as a PasswordPolicy2 for activation
 * types without device management. A subclass answers the policy questions under its own names;
 * the PasswordPolicy2 calls are passed on to them, and the rest give the no-permission answers of
 * PasswordPolicyDefaults.
 */
public abstract class PasswordPolicyBase extends PasswordPolicyDefaults {

    public PasswordPolicyBase(Context context, ComponentName adminComponent, ActivityLauncher activityLauncher) throws PolicyException {
    }

    /**
     * @return how many of the given policies are applied
     */
    public abstract int applyPolicies(Map<String, String> callbackData);

    public abstract void updatePolicies(Map<String, String> callbackData);

    public abstract boolean checkPolicies(Map<String, String> callbackData);

    public abstract Map<String, Object> getPolicySettings();

    public abstract void applyRestrictions(Map<String, String> callbackData, List<String> blackList);

    public abstract void applyExceptions(Map<String, String> callbackData, List<String> greyList);

    public abstract void reset();

    public abstract boolean isEnforced();

    public abstract boolean isCompliant();

    public abstract boolean isDeviceSecured();

    public abstract void addIntentFilter(IntentFilter intentFilter, int priority);

    public abstract boolean isPasswordRequired();

    public abstract void setKeyguardState(boolean bEnable);

    public abstract int getMaxAttempts();

    @Override
    public int getPolicyCount(Map<String, String> misaBex) {
        return applyPolicies(misaBex);
    }

    @Override
    public Map<String, Object> getPolicyStatus() {
        return getPolicySettings();
    }

    @Override
    public void enforcePolicies(Map<String, String> misaBex, List<String> errors) {
        applyRestrictions(misaBex, errors);
    }

    @Override
    public void recordPolicyErrors(@NonNull Map<String, String> misaBex, @NonNull List<String> errors) {
        applyExceptions(misaBex, errors);
    }

    @Override
    public boolean validatePolicies(Map<String, String> misaBex) {
        return checkPolicies(misaBex);
    }

    @Override
    public void applyDeviceSettings(Map<String, String> misaBex) {
        updatePolicies(misaBex);
    }

    @Override
    public void addFilter(IntentFilter filter, int priority) {
        addIntentFilter(filter, priority);
    }

    @Override
    public void setKeyguardDisabled(boolean isDisabled) {
        setKeyguardState(isDisabled);
    }

    @Override
    public int getPasswordAttempts() {
        return getMaxAttempts();
    }

    @Override
    public boolean isPolicyCompliant() {
        return isCompliant();
    }

    @Override
    public boolean isAdminActive() {
        return isEnforced();
    }

    @Override
    public boolean isPasswordSet() {
        return isPasswordRequired();
    }

    @Override
    public boolean isLockscreenSet() {
        return isDeviceSecured();
    }

    @Override
    public boolean isPasswordSufficient() {
        return isDeviceSecured();
    }

    @Override
    public boolean isEncryptionActive() {
        return false;
    }
}
