package mdm;

import android.content.ComponentName;
import android.content.Context;

import com.garrobex.emalib.util.KnoxLicenseKeyType;

import app.config.ActivityLauncher;
import app.config.PreferredActivityManager;
import core.DeviceRestrictions;
import password.PasswordPolicyException;
import policycontroller.MessagingPolicyHandler;
import policy.PolicyException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the Knox policy that PlatformManager picks for AFW_WORK_SPACE_ONLY with a premium Knox
 * license: the work profile policy used with a standard license, under the names its subclasses
 * use. Each PasswordPolicy2 step is passed on to the subclass name, whose base call does the work
 * profile policy's work.
 */
public abstract class BaseKnoxPolicy extends MessagingPolicyHandler {

    public BaseKnoxPolicy(Context context, ComponentName componentName, DeviceRestrictions deviceRestrictions,
                          KnoxLicenseKeyType licenseKeyType, ActivityLauncher activityLauncher,
                          PreferredActivityManager preferredActivityManager) throws PolicyException {
        super(context, componentName, deviceRestrictions, licenseKeyType, activityLauncher, preferredActivityManager);
    }

    @Override
    public boolean setForceVpn(String packageName, boolean isForWork, Set<String> disallowedPackages, boolean allowAppsOnDeviceEnabled) {
        return isCompliant(packageName, isForWork, disallowedPackages, allowAppsOnDeviceEnabled);
    }

    public boolean isCompliant(String packageName, boolean isForWork, Set<String> disallowedPackages, boolean allowAppsOnDeviceEnabled) {
        return super.setForceVpn(packageName, isForWork, disallowedPackages, allowAppsOnDeviceEnabled);
    }

    @Override
    public void applyPolicy(Map<String, String> policies, List<String> changedPolicies) throws PolicyException, PasswordPolicyException {
        applyPolicies(policies, changedPolicies);
    }

    public void applyPolicies(Map<String, String> policies, List<String> changedPolicies) throws PolicyException, PasswordPolicyException {
        super.applyPolicy(policies, changedPolicies);
    }

    @Override
    public void applyPolicyState(Map<String, String> policies, Map<String, String> previousPolicies) {
        collectPolicyData(policies, previousPolicies);
    }

    public void collectPolicyData(Map<String, String> policies, Map<String, String> previousPolicies) {
        super.applyPolicyState(policies, previousPolicies);
    }
}
