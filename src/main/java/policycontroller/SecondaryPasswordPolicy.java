/*
 * Password controller for the parent profile of the managed profile. Quality, complexity and the
 * strong-auth timeout go through devicePolicyManager.getParentProfileInstance, while cross-profile
 * filters, expiry and AFW restrictions go through an AfwProfileOwnerPolicies helper. Shared state
 * such as devicePolicyManager, policyBridge, activityLauncher and logger comes from
 * BasePolicyController. applyPolicy runs the bridge policies, merges the helper's errors, sets the
 * strong-auth timeout and hands the merged ErrorList to MisaBexHelper. While the helper reports a
 * unified password, the policy counts as disabled.
 */
package policycontroller;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.device2.ConfigUtils;

import password.MisaBexHelper;
import policy.PolicyException;
import password.ErrorList;
import policy.AfwProfileOwnerPolicies;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.config.ActivityLauncher;
import app.config.PreferredActivityManager;

import logging.ReportLogger;

public class SecondaryPasswordPolicy extends BasePolicyController {
    private final AfwProfileOwnerPolicies restrictionHelper;

    public SecondaryPasswordPolicy(Context context, ComponentName componentName, ActivityLauncher activityLauncher, PreferredActivityManager preferredActivityManager) throws PolicyException {
        super(context, componentName, activityLauncher, preferredActivityManager);
        // The helper needs the inherited devicePolicyManager and userManager, which are only
        // usable once super() has run.
        restrictionHelper = new AfwProfileOwnerPolicies(devicePolicyManager, userManager, componentName);

    }

    @Override
    public void registerIntentFilter(IntentFilter filter, int role) {
        restrictionHelper.addCrossProfileIntentFilter(filter, role);
    }

    @Override
    public void enforcePasswordQuality(boolean reportError) throws PolicyException {
        // Only an ERROR result from the password-change dialog counts as failure and becomes a
        // PolicyException.
        if (displayPasswordChangeDialog(true) == PasswordChangeResult.ERROR) {
            throw new PolicyException("failed to enforce password quality on personal side");
        }
    }

    @Override
    @SuppressLint("NewApi")
    public Map<String, Object> getPolicyValues() {
        // Values are read from the parent-profile instance; the helper's cross-profile entries are
        // added afterwards, so they replace any equal keys.
        Map<String, Object> values = policyBridge.buildPolicyMap(false, this.devicePolicyManager.getParentProfileInstance(componentName));
        Map<String, Object> dp = restrictionHelper.getCrossProfilePolicies();
        if (dp != null) {
            values.putAll(dp);
        }
        return values;
    }

    @Override
    public boolean isPolicyEnabled() {
        // Disabled while a unified password is active, even when the base class reports the policy
        // as enabled.
        return super.isPolicyEnabled() && !restrictionHelper.isUnifiedPasswordActive();
    }

    @Override
    public void applyPolicy(Map<String, String> policyMap, List<String> restrictions) throws PolicyException, password.PasswordPolicyException {
        ErrorList result = policyBridge.applyPolicies(policyMap, false);
        result.merge(restrictionHelper.applyAfwPolicies(policyMap, restrictions));
        // The configured timeout is in hours and defaults to 0; setStrongAuthTimeout converts it
        // to milliseconds.
        setStrongAuthTimeout(ConfigUtils.getLongOrDefault(policyMap, "password.properties.secondary.auth.timeout", 0L));
        MisaBexHelper.applyMisaBex(context, result);
    }

    @Override
    public List<String> getPolicyKeys(Map<String, String> workspaceConfig) {
        List<String> policyKeys = new ArrayList<>();
        // Keys from the bridge, the helper and the fixed timeout key are appended into a List, so
        // a key returned by more than one source appears more than once.
        policyKeys.addAll(policyBridge.getPolicyKeys(workspaceConfig, false));
        policyKeys.addAll(restrictionHelper.getAllowedPolicyKeys(workspaceConfig));
        policyKeys.add("password.properties.secondary.auth.timeout");
        return policyKeys;
    }

    @Override
    public boolean isRestrictionEnabled() {
        // Here "restriction enabled" means the helper reports the password as expired.
        return restrictionHelper.isPasswordExpired();
    }

    @Override
    public boolean isPersonalPasswordExpired() {
        return isRestrictionEnabled();
    }

    @Override
    public void applyRestrictions(Map<String, String> policyMap, List<String> restrictions) {
        // Applies only the helper's AFW restrictions; unlike applyPolicy, the returned ErrorList
        // is not merged or passed on.
        restrictionHelper.applyAfwPolicies(policyMap, restrictions);
    }

    @Override
    public void changePassword() {
        // An insufficient or expired password opens the platform's parent-profile password screen.
        // NEW_TASK allows starting it from a non-Activity context, and SINGLE_TOP reuses an
        // instance already on top; otherwise the base flow runs.
        if (!isPasswordSufficient() || isRestrictionEnabled()) {
            final Intent dialogIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activityLauncher.startOrDeferActivity(dialogIntent, false);
        } else {
            super.changePassword();
        }
    }

    @Override
    public void applyItPolicies(Map<String, String> configurations) {
        logger.log(ReportLogger.infoLevel, this.getClass(), "Setting personal ITPolicies for AFW");
        policyBridge.applyPasswordPolicies(configurations, devicePolicyManager.getParentProfileInstance(componentName));
    }

    private void setStrongAuthTimeout(long timeout) {
        long currentTimeOut = devicePolicyManager.getParentProfileInstance(componentName).getRequiredStrongAuthTimeout(componentName);
        // Converts hours to milliseconds: 2 becomes 2*60*60*1000 = 7,200,000, and 0 stays 0.
        // Because the operand is a long, the product is computed in long arithmetic. The setter is
        // called only when the new value differs from the current one.
        final long timeOut = timeout == 0 ? 0 : timeout*60*60*1000;
        if (currentTimeOut != timeOut) {
            devicePolicyManager.getParentProfileInstance(componentName).setRequiredStrongAuthTimeout(componentName, timeOut);
        }
    }

    @Override
    public boolean isPasswordSufficient() {
        // Before Android S, an unspecified quality needs nothing, and from S on, complexity NONE
        // needs nothing. Otherwise S and later check against the device requirement, and older
        // releases use isActivePasswordSufficient.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
                devicePolicyManager.getParentProfileInstance(componentName).getPasswordQuality(componentName) == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                devicePolicyManager.getParentProfileInstance(componentName).getRequiredPasswordComplexity() == DevicePolicyManager.PASSWORD_COMPLEXITY_NONE) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return devicePolicyManager.getParentProfileInstance(componentName).isActivePasswordSufficientForDeviceRequirement();
        }

        return devicePolicyManager.getParentProfileInstance(componentName).isActivePasswordSufficient();
    }
}
