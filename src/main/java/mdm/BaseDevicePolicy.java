package mdm;

import android.content.ComponentName;
import android.content.Context;

import app.ServiceContainer;
import app.config.ActivityLauncher;
import app.config.PreferredActivityManager;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import password.PasswordPolicyException;
import policycontroller.SecondaryPasswordPolicy;
import policy.PolicyException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the Knox device policy that PlatformManager picks for AFW_USER_PRIVACY with a Knox
 * license: the personal password policy used without a license, under the names its subclasses
 * use. Each PasswordPolicy2 step is passed on to the subclass name, whose base call does the
 * personal password policy's work.
 */
public abstract class BaseDevicePolicy extends SecondaryPasswordPolicy {

    public BaseDevicePolicy(Context context, ComponentName componentName, ActivityLauncher activityLauncher,
                            PreferredActivityManager preferredActivityManager) throws PolicyException {
        super(context, componentName, activityLauncher, preferredActivityManager);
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

    @Override
    public void changePassword() {
        refreshPolicies();
    }

    public void refreshPolicies() {
        super.changePassword();
    }

    public boolean isEnabled() {
        return isPolicyEnabled();
    }

    public boolean isSuspended() {
        return isPasswordManaged();
    }

    /**
     * A policy holding a Knox license key type other than none needs that license.
     */
    public boolean requiresLicense() {
        return !KnoxLicenseKeyType.isNone(licenseKeyType);
    }

    /**
     * The Knox license held is the one stored in the direct boot data; with none stored, none is
     * held.
     */
    public boolean hasLicense() {
        DirectBootProfile profile = ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA);
        return profile != null && !KnoxLicenseKeyType.isNone(profile.getKnoxLicenseType());
    }
}
