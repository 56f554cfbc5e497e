/*
 * Password policy that enforces nothing. It reports itself as unsupported, ignores every policy
 * map, filter and keyguard request, and answers each query with false, zero or null. Only the
 * constructor does real work, by passing its arguments to the base class.
 */
package defaults;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

import passwordpolicy.BasePasswordPolicy;
import policy.PolicyException;

import java.util.List;
import java.util.Map;

import app.config.ActivityLauncher;

/* A no-operation implementation for password policy */
public class NoOpPasswordPolicy extends BasePasswordPolicy {
    /**
     * The base constructor still runs, so creating this class can throw PolicyException even
     * though no policy is ever applied.
     */
    public NoOpPasswordPolicy(Context context, ComponentName componentName, ActivityLauncher launcher) throws PolicyException {
        super(context, componentName, launcher);
    }

    @Override
    public boolean isPolicySupported() {
        return false;
    }

    @Override
    public void addFilter(IntentFilter filter, int value) {
    }

    @Override
    public void applyPolicies(Map<String, String> policies) {
    }

    /**
     * Returns null, not an empty map, so callers must check for null before reading values.
     */
    @Override
    public Map<String, Object> getPolicyValues() {
        return null;
    }

    /**
     * Reports encryption as disabled, matching isStorageEncrypted, since nothing is enforced.
     */
    @Override
    public boolean isEncryptionEnabled() {
        return false;
    }

    @Override
    public boolean isPasswordRequired() {
        return false;
    }

    /**
     * Reports zero for any map, null included, because the map is never read.
     */
    @Override
    public int countMatches(Map<String, String> policies) {
        return 0;
    }

    @Override
    public int getMaxAttempts() {
        return 0;
    }

    @Override
    public boolean hasRequiredPolicies(Map<String, String> policies) {
        return false;
    }

    /**
     * Neither checkPolicies nor validatePolicies adds to errors, so the caller's list comes back
     * unchanged.
     */
    @Override
    public void checkPolicies(Map<String, String> policies, List<String> errors) {}

    @Override
    public void validatePolicies(Map<String, String> policies, List<String> errors) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void setKeyguardDisabled(boolean disabled) {
    }

    @Override
    public void updatePolicies(Map<String, String> policies) {
    }

    @Override
    public boolean isStorageEncrypted() {
        return false;
    }

    @Override
    public boolean isPolicyEnforced(Map<String, String> policies) {
        return false;
    }
}
