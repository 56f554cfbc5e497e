/*
 * Applies Android Enterprise policy maps for a controller that may be device owner, profile owner
 * of a work profile, or both on an organization-owned device. applyFullControlPolicies is the
 * entry point: it runs applyDoPolicies when the client is device owner or, from Android R, the
 * device is organization-owned with a managed profile, then applyPoPolicies when it is profile
 * owner, and passes the merged ErrorList to MisaBexHelper.applyMisaBex. DO work is split between
 * the inherited policyBridge, the PolicyApplier in restrictionPolicies and buildDevicePolicies. PO
 * work is split between policyBridge, AfwProfileOwnerPolicies, the work-off timeout and a personal
 * Play Store policy written into the com.android.vending app restrictions. getSupportedKeys
 * repeats the same owner checks to report which keys apply.
 */
package policycontroller;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.device2.ConfigUtils;

import com.google.play.enterprise.proto.ConsistencyToken;
import com.google.play.enterprise.proto.Policy;
import com.google.play.enterprise.proto.Policy.ProductAvailabilityPolicy;
import com.google.play.enterprise.proto.Policy.ProductPolicy;
import com.google.play.enterprise.proto.ProductId;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.ActivityLauncher;
import core.DeviceRestrictions;
import app.config.PreferredActivityManager;
import password.ErrorList;
import password.MisaBexHelper;
import policy.AfwProfileOwnerPolicies;
import policy.PolicyException;
import logging.ReportLogger;

public class AfwPolicyController extends BasePolicyController {

    /**
     * Device-owner applier; it serves the DO policies, the DO supported keys, the factory-reset
     * steps and the per-key setters in applyRestrictionKeys.
     */
    private final PolicyApplier restrictionPolicies;
    /**
     * Profile-owner helper; it serves PO policy application, cross-profile intent filters, the
     * expiry answer behind isPasswordManaged and the unified-challenge check.
     */
    private final AfwProfileOwnerPolicies profilePolicies;

    /**
     * Both helpers are built from the DevicePolicyManager and UserManager set up by the base
     * constructor, so the super call must come first.
     */
    public AfwPolicyController(Context context, ComponentName admin, DeviceRestrictions config,
                               ActivityLauncher activityLauncher, PreferredActivityManager activityManager) throws PolicyException {
        super(context, admin, activityLauncher, activityManager);
        this.restrictionPolicies = new PolicyApplier(this.devicePolicyManager, this.userManager,
                licenseKeyType, context, admin, activityManager, config);
        this.profilePolicies = new AfwProfileOwnerPolicies(this.devicePolicyManager, this.userManager, admin);
    }

    /**
     * Wraps the policy as the device-local policy of a ConsistencyToken and Base64-encodes the
     * serialized protobuf bytes, giving a string that fits in a Bundle and can be compared with
     * the stored one.
     */
    private String encodePolicy(Policy policy) {
        ConsistencyToken token = ConsistencyToken.newBuilder().setDeviceLocalPolicy(policy).build();
        return Base64.getEncoder().encodeToString(token.toByteArray());
    }

    /**
     * Adds the extra DO keys reported by getSupportedKeys, chosen by SDK level: Q and below get
     * six call/SMS logging, APN override and factory-reset keys, and R and above get four personal
     * app-limit and work-off keys. The two ranges do not overlap, so each build reports exactly
     * one group.
     */
    private List<String> getRestrictionKeys() {
        List<String> keys = new ArrayList<>();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            keys.add("enable.phone.call.logging");
            keys.add("enable.phone.call.logging.zed");
            keys.add("enable.sms.mms.logging");
            keys.add("enable.sms.mms.logging.zed");
            keys.add("force.override.apn");
            keys.add("disallow.factory.reset");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            keys.add("personal.limit.apps");
            keys.add("personal.limit.apps.list");
            keys.add("limit.work.off");
            keys.add("limit.work.off.timeout");
        }
        return keys;
    }

    /**
     * Builds a personal-side Play Store policy and stores it under device_local_policy_personal in
     * the com.android.vending application restrictions. whitelist maps to ALLOWLIST with each
     * listed app AVAILABLE, blacklist maps to BLOCKLIST with each listed app BLOCKED, and all maps
     * to the unspecified values with no app entries. Any other type only logs a warning and leaves
     * productAvailability null, so an empty policy is still encoded and written.
     */
    private void applyPersonalPlayStorePolicy(String typeStr, String appListStr) {
        logger.log(ReportLogger.infoLevel, getClass(), "Applying personal play store policy with type: " + typeStr);

        Policy.Builder playStorePolicy = Policy.newBuilder();
        ProductPolicy.ProductAvailability productAvailability = null;

        switch (typeStr) {
            case "whitelist":
                playStorePolicy.setProductAvailabilityPolicy(ProductAvailabilityPolicy.ALLOWLIST);
                productAvailability = ProductPolicy.ProductAvailability.AVAILABLE;
                break;
            case "blacklist":
                playStorePolicy.setProductAvailabilityPolicy(ProductAvailabilityPolicy.BLOCKLIST);
                productAvailability = ProductPolicy.ProductAvailability.BLOCKED;
                break;
            case "all":
                playStorePolicy.setProductAvailabilityPolicy(ProductAvailabilityPolicy.PRODUCT_AVAILABILITY_POLICY_UNSPECIFIED);
                productAvailability = ProductPolicy.ProductAvailability.PRODUCT_AVAILABILITY_UNSPECIFIED;
                break;
            default:
                logger.log(ReportLogger.warningLevel, getClass(), "Applying personal play store policy with unsupported type: " + typeStr);
                break;
        }

        // App entries are added only when a list is given, the type is not all, and a known type
        // has set productAvailability.
        if (!TextUtils.isEmpty(appListStr) && !"all".equals(typeStr) && productAvailability != null) {
            // The app list arrives as a JSON-like array of package names
            appListStr = appListStr.replace("\"", "").replace("[", "").replace("]", "");
            // With quotes and brackets removed, ["a.b","c.d"] becomes a.b,c.d and splits into the
            // package names a.b and c.d; spaces after commas are not trimmed.
            String[] praArray = appListStr.split(",");
            for (String packageID : praArray) {
                // Each package name becomes one ProductPolicy for an Android app, carrying the
                // availability that the type chose.
                ProductId.Builder productId = ProductId.newBuilder();
                productId.setSecondType(ProductId.SecondType.ANDROID_APPS)
                        .setFirstType(ProductId.FirstType.ANDROID_APP)
                        .setPackageName(packageID);

                ProductPolicy.Builder productPolicyBuilder = ProductPolicy.newBuilder();
                productPolicyBuilder.setProductionId(productId.build())
                        .setProductAvailability(productAvailability);
                playStorePolicy.addProductPolicy(productPolicyBuilder.build());
            }
        }

        String str64 = encodePolicy(playStorePolicy.build());
        // Starts from the current restrictions so that other keys for the package survive the
        // write; a null result is replaced by an empty Bundle.
        Bundle restrictions = devicePolicyManager.getApplicationRestrictions(componentName, "com.android.vending");
        if (restrictions == null) {
            restrictions = new Bundle();
        }
        String oldVal = restrictions.getString("device_local_policy_personal", "");
        // The value is written and logged only when the encoded policy differs from the stored
        // string, so repeated applies with the same settings leave the restrictions untouched.
        if (!oldVal.equals(str64)) {
            restrictions.putString("device_local_policy_personal", str64);
            devicePolicyManager.setApplicationRestrictions(componentName, "com.android.vending", restrictions);
            logger.log(ReportLogger.infoLevel, getClass(), "Personal Play Store policy: applied successfully");
        }
    }

    /**
     * DO path: the bridge's device-owner half (flag true), then the PolicyApplier's AFW policies,
     * then the SDK-gated reset steps, all merged into one ErrorList. KnoxAfwPolicyController
     * builds on this by calling super first.
     */
    protected ErrorList applyDoPolicies(Map<String, String> policies) throws PolicyException {
        logger.log(ReportLogger.infoLevel, getClass(), "Setting DO policies");

        ErrorList doPolicies = policyBridge.applyPolicies(policies, true);

        doPolicies.merge(restrictionPolicies.applyAfwPolicies(policies));

        doPolicies.merge(buildDevicePolicies(policies));

        return doPolicies;
    }

    @Override
    public boolean isChangeRequired() {
        // Up to R, a parent-profile quality of PASSWORD_QUALITY_UNSPECIFIED returns true at once;
        // in every other case the answer is whether the personal-side password is sufficient.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && devicePolicyManager.getParentProfileInstance(componentName)
                .getPasswordQuality(componentName) == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
            logger.log(ReportLogger.debugLevel, getClass(), "Password Quality is unspecified, " +
                    "so defaulting to true");
            return true;
        }
        boolean passwordCompliant;
        // S and above ask isActivePasswordSufficientForDeviceRequirement on the parent instance;
        // earlier builds ask isActivePasswordSufficient on that instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            passwordCompliant = devicePolicyManager.getParentProfileInstance(componentName)
                    .isActivePasswordSufficientForDeviceRequirement();
            logger.log(ReportLogger.debugLevel, getClass(), "isActivePasswordSufficientForDeviceRequirement returned " +
                    passwordCompliant);
        } else {
            passwordCompliant = devicePolicyManager.getParentProfileInstance(componentName)
                    .isActivePasswordSufficient();
            logger.log(ReportLogger.debugLevel, getClass(), "isActivePasswordSufficient returned " +
                    passwordCompliant);
        }
        return passwordCompliant;
    }

    @Override
    public boolean isPersonalPasswordSufficient() {
        // Delegates to isChangeRequired, so it shares that method's answer of true when the
        // quality is unspecified up to R.
        return isChangeRequired();
    }

    @Override
    public boolean isPersonalPasswordExpired() {
        // Delegates to isPasswordManaged, which reports the profile helper's expiry state.
        return isPasswordManaged();
    }

    @Override
    public void enforcePasswordReset() {
        // On Q and below, or when this client is not profile owner, the base reset runs directly.
        if (devicePolicyManager.isProfileOwnerApp("com.brarovia.mobilefusion.client") && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // Path for Profile Owner to directly handle password reset for Android 11+
            if (!isChangeRequired() || isPasswordManaged()) {
                // Reached when the personal password is not sufficient or has expired; the
                // parent-profile password screen is started, or deferred through activityLauncher,
                // as a new single-top task.
                Intent profilePasswordReset = new Intent(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD);
                profilePasswordReset.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activityLauncher.startOrDeferActivity(profilePasswordReset, false);
                return;
            }
            // A sufficient password that has not expired gets no reset at all.
            if (isPasswordSufficient() && !isPasswordExpired()) {
                return;
            }
        }
        // Reached on Q and below, for a client that is not profile owner, and for a profile owner
        // whose password passes isChangeRequired but fails isPasswordSufficient or has expired.
        super.enforcePasswordReset();
    }

    @Override
    public void addIntentFilter(IntentFilter filter, int priority) {
        // The filter is registered through the profile helper as a cross-profile filter at the
        // given priority.
        profilePolicies.addCrossProfileIntentFilter(filter, priority);
    }

    @Override
    public void enforcePasswordQuality(boolean canScheduleResetPassword) throws PolicyException {
        // Shows the password change dialog with a flag saying whether this client is profile
        // owner. Only an ERROR result becomes a PolicyException, and canScheduleResetPassword is
        // not used here.
        PasswordChangeResult result = displayPasswordChangeDialog(
                devicePolicyManager.isProfileOwnerApp("com.brarovia.mobilefusion.client"));
        if (result == PasswordChangeResult.ERROR) {
            throw new PolicyException("failed to enforce password quality on personal side");
        }
    }

    @Override
    public boolean isPasswordManaged() {
        return profilePolicies.isPasswordExpired();
    }

    @Override
    public Map<String, Object> getPolicyStatus() {
        // Returns a new empty map on each call; KnoxAfwPolicyController copies it before adding
        // its own values.
        Map<String, Object> passwordPolicy = new HashMap<>();
        return passwordPolicy;
    }

    @Override
    public boolean isPasswordSufficient() {
        // If super class is true, then check if the unified challenge is active; if it is, is sufficient is false;
        // If super class is false, is sufficient is false
        boolean isSufficient = super.isPasswordSufficient() && !profilePolicies.isUnifiedPasswordActive();
        logger.log(ReportLogger.debugLevel, getClass(), "isActivePasswordSufficient value = " + isSufficient);
        return isSufficient;
    }

    @Override
    public void applyFullControlPolicies(Map<String, String> profileOwnerSettings,
                                         List<String> profileOwnerChangedKeys) throws PolicyException, password.PasswordPolicyException {
        // Starts empty so applyMisaBex still gets a result when this client is neither owner.
        ErrorList policies = new ErrorList();
        logger.log(ReportLogger.infoLevel, getClass(), "Setting Afw FullControl policies");

        // Apply DO Policies for Device Owner or for Android R's Organization-owned Managed Profile
        if (devicePolicyManager.isDeviceOwnerApp("com.brarovia.mobilefusion.client") ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile())) {
            policies = applyDoPolicies(profileOwnerSettings);
        }

        // A Profile Owner reports the result of its PO policies
        if (devicePolicyManager.isProfileOwnerApp("com.brarovia.mobilefusion.client")) {
            // When both owner checks hold, this PO result is merged with the DO result so both
            // are reported.
            policies.merge(applyPoPolicies(profileOwnerSettings, profileOwnerChangedKeys));
        }
        // Runs after both owner branches, so it sees the combined DO and PO results.
        MisaBexHelper.applyMisaBex(context, policies);
    }

    @Override
    public List<String> getSupportedKeys(Map<String, String> doPolicies) {
        // Keys are appended without removing duplicates, so a key returned by more than one source
        // appears once per source.
        List<String> supportedKeys = new ArrayList<String>();

        // Keys supported in Profile Owner mode.
        if(devicePolicyManager.isProfileOwnerApp("com.brarovia.mobilefusion.client")) {
            // Profile-owner keys come from the bridge's PO half (flag false) plus the profile
            // helper.
            supportedKeys.addAll(policyBridge.getPolicyKeys(doPolicies, false));
            supportedKeys.addAll(profilePolicies.getAllowedPolicyKeys(doPolicies));
        }

        // Keys supported in Device Owner mode.
        if (devicePolicyManager.isDeviceOwnerApp("com.brarovia.mobilefusion.client") ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile())) {
            // Uses the same DO condition as applyFullControlPolicies, so the reported keys match
            // the policies that are applied.
            supportedKeys.addAll(restrictionPolicies.getPolicyKeys(doPolicies));
            supportedKeys.addAll(policyBridge.getPolicyKeys(doPolicies, true));
            supportedKeys.addAll(this.getRestrictionKeys());
        }
        return supportedKeys;
    }

    /**
     * PO path: the bridge's profile-owner half, then the profile helper's AFW policies with the
     * changed keys, then, on R and above, the work-off timeout and the personal Play Store policy.
     */
    protected ErrorList applyPoPolicies(Map<String, String> policies, List<String> changedKeys) throws PolicyException {
        logger.log(ReportLogger.infoLevel, getClass(), "Setting PO policies");

        ErrorList poPolicies = policyBridge.applyPolicies(policies, false);

        poPolicies.merge(profilePolicies.applyAfwPolicies(policies, changedKeys));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The timeout stays 0 when limit.work.off is false or missing, and the platform treats
            // 0 as no limit. When the flag is on, a missing timeout defaults to 259200 seconds.
            long personalOffLimitTimeout = 0l;
            if (ConfigUtils.getBooleanOrDefault(policies, "limit.work.off", false)) {
                personalOffLimitTimeout = ConfigUtils.getLongOrDefault(policies, "limit.work.off.timeout", 259200L);
            }
            setProfileMaxTimeOff(personalOffLimitTimeout);

            // Missing keys give type all with an empty list, so the stored policy carries no app
            // entries.
            applyPersonalPlayStorePolicy(ConfigUtils.getStringOrDefault(policies, "personal.limit.apps", "all"),
                    ConfigUtils.getStringOrDefault(policies, "personal.limit.apps.list", ""));
        }
        return poPolicies;
    }

    // The timeout is configured in seconds, the API takes milliseconds
    private void setProfileMaxTimeOff(long timeout) {
        // Seconds become milliseconds, so 259200 becomes 259200000. The platform value is written
        // only when it differs.
        timeout = timeout * 1000;
        if(timeout != devicePolicyManager.getManagedProfileMaximumTimeOff(componentName)) {
            devicePolicyManager.setManagedProfileMaximumTimeOff(componentName, timeout);
        }
    }

    private ErrorList buildDevicePolicies(Map<String, String> policies) {
        // Only Q and below act here: they set the factory-reset restriction from
        // disallow.factory.reset (false when missing) and apply the reset policies. The results of
        // those calls are not collected in the returned list.
        ErrorList devicePolicies = new ErrorList();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            boolean factoryResetDisallowed = ConfigUtils.getBooleanOrDefault(policies, "disallow.factory.reset", false);
            restrictionPolicies.setFactoryResetDisallowed(factoryResetDisallowed);
            restrictionPolicies.applyResetPolicies(policies);
        }
        return devicePolicies;
    }

    @Override
    public void onPolicyUpdate(Map<String, String> updatedPolicies, Map<String, String> existingPolicies) {
        // The base update runs first. Then, on Q and below, the previous
        // personal.enable.system.app value is copied into updatedPolicies as
        // personal.enable.system.app.current; the copied value is whatever get returns for an
        // absent key.
        super.onPolicyUpdate(updatedPolicies, existingPolicies);
        // Keep the previous value of the personal system app policy
        if (existingPolicies != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            updatedPolicies.put("personal.enable.system.app.current", existingPolicies.get("personal.enable.system.app"));
        }
    }

    @Override
    public void applyRestrictionKeys(List<String> keys) {
        // Each recognized key triggers one fixed call on restrictionPolicies with the arguments
        // shown. Unknown keys are ignored, and a repeated key repeats its call.
        for (String key : keys) {
            switch (key) {
                case "allow.ambient.display":
                    restrictionPolicies.setAmbientDisplayDisallowed(true);
                    break;
                case "allow.configure.screen.timeout":
                    restrictionPolicies.setScreenTimeoutConfigDisallowed(true);
                    break;
                case "allow.configure.screen.brightness":
                    restrictionPolicies.setBrightnessConfigDisallowed(false);
                    break;
                case "allow.system.windows":
                    restrictionPolicies.setWindowCreationDisabled(true);
                    break;
                case "awake.plug-in.ac":
                    restrictionPolicies.setStayOnWhilePluggedIn(false, false ,false);
                    break;
                case "allow.system.error.dialogs":
                    restrictionPolicies.setSystemErrorDialogsDisabled(true);
                    break;
                case "allow.device.backup":
                    restrictionPolicies.setBackupServiceEnabled(false);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void applyKeyPolicies(Map<String, String> candidates, List<String> sources) {
        // The result of applyAfwPolicies is dropped here, unlike in applyPoPolicies.
        profilePolicies.applyAfwPolicies(candidates, sources);
    }

    @Override
    public void applyPersonalItPolicies(Map<String, String> doPolicies) {
        // Only logs; this controller applies nothing here.
        logger.log(ReportLogger.infoLevel, getClass(), "Setting personal ITPolicies for AFW");
    }

}
