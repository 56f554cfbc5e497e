/*
 * Supplies a password policy that enforces nothing. Every apply, update, restriction, reset and
 * keyguard call returns without acting. The query methods return fixed answers: the device reports
 * compliant and passing its checks, yet not enforced, not secured, requiring no password and
 * lacking the required policies.
 */
package app.policy3;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

import app.config.ActivityLauncher;

import passwordpolicy.PasswordPolicyBase;
import policy.PolicyException;

import java.util.List;
import java.util.Map;

public class NoOpPolicy extends PasswordPolicyBase {

    /**
     * Construction can still fail, because the base constructor may throw PolicyException.
     */
    public NoOpPolicy(Context context, ComponentName adminComponent, ActivityLauncher activityLauncher) throws PolicyException {
        super(context, adminComponent, activityLauncher);
    }

    @Override
    public int applyPolicies(Map<String, String> callbackData) {
        // The result is 0 whatever callbackData holds, including null.
        return 0;
    }

    @Override
    public void updatePolicies(Map<String, String> callbackData) {

    }

    @Override
    public boolean checkPolicies(Map<String, String> callbackData) {
        return true;
    }

    @Override
    public Map<String, Object> getPolicySettings() {
        // Returns null rather than an empty map, so callers reading settings must check for null.
        return null;
    }

    @Override
    public boolean hasRequiredPolicies(Map<String, String> callbackData) {
        // Stays false even though checkPolicies and isCompliant report true.
        return false;
    }

    @Override
    public void applyRestrictions(Map<String, String> callbackData, List<String> blackList) {

    }

    @Override
    public void applyExceptions(Map<String, String> callbackData, List<String> greyList) {

    }

    @Override
    public void reset() {

    }

    @Override
    public void applyPolicy(Map<String, String> callbackData) {

    }

    @Override
    public boolean isEnforced() {
        return false;
    }

    @Override
    public boolean isCompliant() {
        return true;
    }

    @Override
    public boolean isDeviceSecured() {
        return false;
    }

    @Override
    public void addIntentFilter(IntentFilter intentFilter, int priority) {

    }

    @Override
    public boolean isPasswordRequired() {
        return false;
    }

    @Override
    public void setKeyguardState(boolean bEnable) {

    }

    @Override
    public int getMaxAttempts() {
        // Returns 0 whatever was configured, since this policy stores no settings.
        return 0;
    }
}
