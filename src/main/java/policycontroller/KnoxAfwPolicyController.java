/*
 * Layers Knox helpers on top of AfwPolicyController by overriding its DO and PO steps; each
 * override calls super first and then merges extra ErrorLists. Most of the extra work is gated by
 * KnoxLicenseKeyType.isPremium on the inherited licenseKeyType. The R-and-later organization-owned
 * test decides DO handling as in the parent, and for two helpers built in the constructor it is
 * combined with a profile-owner check. filterPolicies builds Knox key maps whose keys
 * getSupportedKeys appends after dropping VPN keys. Password, status, VPN and audit methods
 * forward to the matching helper.
 */
package policycontroller;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.garrobex.emalib.util.KnoxLicenseKeyType;

import app.policy.AfwKnoxGlobalPolicyUtil;
import app.policy.KnoxPremiumPolicies;
import app.policy.KnoxPolicyApplier;
import app.policy.AfwPolicies;
import app.policy.ProfileOwnerPolicies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.config.ActivityLauncher;
import core.DeviceRestrictions;
import app.config.PreferredActivityManager;
import password.MisaBexHelper;
import policy.PolicyException;
import password.ErrorList;
import logging.ReportLogger;

/**
 * Extends the AfwPolicyController with KNOX policies.
 */
public class KnoxAfwPolicyController extends AfwPolicyController {

    private final KnoxPolicyApplier knoxDoPolicies;
    private final AfwKnoxGlobalPolicyUtil knoxPoliciesSupport;
    private final AfwPolicies knoxRestrictions;
    /**
     * Selects which key groups filterPolicies builds and, together with vpnAlwaysOn, whether
     * getSupportedKeys drops the VPN keys.
     */
    private final boolean personal;
    /**
     * Also makes setForceVpn discard its caller's arguments for managed Play Store calls.
     */
    private final boolean vpnAlwaysOn;

    private final ProfileOwnerPolicies knoxPasswordPolicies;
    private final KnoxPremiumPolicies premiumPolicies;

    /**
     * licenseKeyType is assigned after super returns, so the premium checks in this class's
     * methods see the value passed in. The global-policy helper and knoxRestrictions get true only
     * on R and later, when the device is organization-owned with a managed profile and this client
     * is profile owner.
     */
    public KnoxAfwPolicyController(Context context, ComponentName admin, DeviceRestrictions config, KnoxLicenseKeyType licenseKeyType,
                     boolean vpnAlwaysOn, ActivityLauncher activityLauncher, boolean personal, PreferredActivityManager activityManager) throws PolicyException {
        super(context, admin, config, activityLauncher, activityManager);
        this.licenseKeyType = licenseKeyType;
        this.knoxDoPolicies = new KnoxPolicyApplier(context, personal);
        this.knoxPoliciesSupport = new AfwKnoxGlobalPolicyUtil(this.userManager, context, admin,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile() &&
                        devicePolicyManager.isProfileOwnerApp("com.brarovia.mobilefusion.client"), this.devicePolicyManager);
        this.vpnAlwaysOn = vpnAlwaysOn;
        this.knoxRestrictions = new AfwPolicies(context,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile() &&
                        devicePolicyManager.isProfileOwnerApp("com.brarovia.mobilefusion.client"));
        this.knoxPasswordPolicies = new ProfileOwnerPolicies(context);
        this.premiumPolicies = new KnoxPremiumPolicies(context);
        this.personal = personal;
    }

    /**
     * Runs the parent's DO steps first, then the Knox DO standard policies and the global helper's
     * standard policies. Premium licenses add global premium, DO premium and audit-log policies;
     * the audit-log flag is true only for an organization-owned device with a managed profile on R
     * and later. knoxRestrictions policies are merged last for every license.
     */
    @Override
    protected ErrorList applyDoPolicies(Map<String, String> policies) throws PolicyException {
        logger.log(ReportLogger.infoLevel, KnoxAfwPolicyController.class, "Setting KNOX DO policies");

        ErrorList doPolicies = super.applyDoPolicies(policies);
        doPolicies.merge(knoxDoPolicies.applyStandardPolicies(policies, true));
        doPolicies.merge(knoxPoliciesSupport.applyStandardPolicies(policies));

        if (KnoxLicenseKeyType.isPremium(licenseKeyType)) {
            //Premium Apply Knox Policies.
            doPolicies.merge(knoxPoliciesSupport.applyPremiumPolicies(policies));

            //Premium Apply Knox Do-Specific Policies.
            doPolicies.merge(knoxDoPolicies.applyPremiumPolicies(policies, true));

            doPolicies.merge(knoxDoPolicies.applyAuditLogPolicies(policies,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                            devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile()));
        }
        doPolicies.merge(knoxRestrictions.applyPolicies(policies));

        return doPolicies;
    }

    @Override
    public void enforcePasswordReset() {
        try {
            // When isChangeRequired is false or the profile password has expired, only the DO or
            // organization-owned case acts, by calling knoxRestrictions.reset; a plain profile
            // owner does nothing.
            if (!isChangeRequired() || isPasswordManaged()) {
                if(devicePolicyManager.isDeviceOwnerApp("com.brarovia.mobilefusion.client") ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile())) {
                    knoxRestrictions.reset();
                }
            } else {
                // Sufficient passwords that have not expired get no enforcement, matching the
                // base class.
                if (!isPasswordSufficient() || isPasswordExpired()) {
                    // A non-premium license on Q and below falls back to the parent's reset;
                    // premium licenses, or R and later, call disableIptablesLogging on the
                    // password helper instead.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !KnoxLicenseKeyType.isPremium(licenseKeyType)) {
                        super.enforcePasswordReset();
                    } else {
                        knoxPasswordPolicies.disableIptablesLogging();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from these calls is logged as a warning and not rethrown, so this
            // method never reports failure to its caller.
            logger.log(ReportLogger.warningLevel, KnoxAfwPolicyController.class, "Failed to enforce password quality - " + e);
        }
    }

    @Override
    public void enforcePasswordQuality(boolean canScheduleResetPassword) throws PolicyException {
        // When the flag is true, disableIptablesLogging is called on the password helper. When it
        // is false, the parent's dialog runs, and that can throw PolicyException on an ERROR
        // result.
        if (canScheduleResetPassword) {
            knoxPasswordPolicies.disableIptablesLogging();
        } else {
            super.enforcePasswordQuality(false);
        }
    }

    @Override
    public Map<String, Object> getPolicyStatus() {
        // Later putAll calls overwrite earlier keys, so knoxRestrictions' password values win any
        // clash. A non-premium license reports only those values on top of the parent's empty map.
        Map<String, Object> passwordPolicy = new HashMap<String, Object>();
        passwordPolicy.putAll(super.getPolicyStatus());
        if (KnoxLicenseKeyType.isPremium(licenseKeyType)) {
            passwordPolicy.putAll(knoxDoPolicies.getStandardPolicies(false));
            passwordPolicy.putAll(knoxDoPolicies.getPremiumPolicies(false));
            passwordPolicy.putAll(knoxPoliciesSupport.getGlobalPolicyValues());

            // Premium Password Policies
            passwordPolicy.putAll(knoxPasswordPolicies.getPolicyStatus());
            passwordPolicy.putAll(premiumPolicies.getStatus());
        }
        passwordPolicy.putAll(knoxRestrictions.getPasswordPolicyValues());
        return passwordPolicy;
    }

    @Override
    public int getPasswordAttempts() {
        return knoxRestrictions.getScreenTimeout();
    }

    @Override
    public boolean setForceVpn(String packageName, boolean ignoreSecurity, Set<String> packages,
                                boolean managedPlaystore) {
        // A managed Play Store call with always-on VPN passes a null package, a null package set
        // and ignoreSecurity false to the parent, discarding the caller's values.
        if (managedPlaystore && vpnAlwaysOn) {
            return super.setForceVpn(null, false, null, true);
        }

        return super.setForceVpn(packageName, ignoreSecurity, packages, managedPlaystore);
    }

    @Override
    public void setRestrictionLevel(int value) {
        knoxRestrictions.setScreenTimeout(value);
    }

    /**
     * Same owner flow as the parent with a Knox log line. Because applyDoPolicies and
     * applyPoPolicies are overridden, the Knox steps run inside it.
     */
    @Override
    public void applyFullControlPolicies(Map<String, String> profileOwnerSettings,
                                         List<String> profileOwnerChangedKeys) throws PolicyException {
        // Starts empty so applyMisaBex still gets a result when this client is neither owner.
        ErrorList policies = new ErrorList();
        logger.log(ReportLogger.infoLevel, KnoxAfwPolicyController.class, "Setting Afw KNOX FullControl policies");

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
        MisaBexHelper.applyMisaBex(context, policies);
    }

    @Override
    public void notifyPolicyChange(Map<String, String> policies, boolean doChange) {
        // Forwards the map and the doChange flag to the DO helper's multifactor step.
        knoxDoPolicies.applyMultifactorAuthentication(policies, doChange);
    }

    @Override
    public List<String> getSupportedKeys(Map<String, String> doPolicies) {
        List<String> supportedKeys = new ArrayList<String>();
        // Parent keys come first. Each VPN remove below drops only the first occurrence of that
        // key from the list.
        supportedKeys.addAll(super.getSupportedKeys(doPolicies));
        if (personal && vpnAlwaysOn) {
            //Remove Vpn keys when we have permanent on vpn.
            supportedKeys.remove("force.vpn");
            supportedKeys.remove("force.vpn.bscp");
            supportedKeys.remove("force.vpn.force.work");
            supportedKeys.remove("force.vpn.packageid");
            supportedKeys.remove("force.vpn.force.work.exempted");
        }
        // filterPolicies keys are appended after the removals, so VPN keys among them are kept.
        supportedKeys.addAll(filterPolicies(doPolicies).keySet());
        return supportedKeys;
    }

    @Override
    protected ErrorList applyPoPolicies(Map<String, String> policies, List<String> changedKeys) throws PolicyException {
        logger.log(ReportLogger.infoLevel, KnoxAfwPolicyController.class, "Setting KNOX PO policies");

        ErrorList poPolicies = super.applyPoPolicies(policies, changedKeys);
        if (KnoxLicenseKeyType.isPremium(licenseKeyType)) {
            poPolicies.merge(knoxDoPolicies.applyPremiumPolicies(policies, false));
            poPolicies.merge(knoxDoPolicies.applyStandardPolicies(policies, false));
            poPolicies.merge(knoxDoPolicies.applyAuditLogPolicies(policies, false));

            poPolicies.merge(knoxPasswordPolicies.applyPolicies(policies));
            poPolicies.merge(premiumPolicies.applyOwnerPolicies(policies));
        }

        return poPolicies;
    }

    @Override
    public Map<String, String> filterPolicies(Map<String, String> policies) {
        // Keeps insertion order, and a later putAll replaces an earlier value with the same key.
        // For example, when both blocks run (personal, premium, organization-owned on R and
        // later), DO defaults built with true replace same-named personal defaults built with
        // false.
        Map<String, String> filtered = new LinkedHashMap<>();

        if(personal && KnoxLicenseKeyType.isPremium(licenseKeyType)) {
            filtered.putAll(knoxDoPolicies.buildDefaultPolicies(false));
            filtered.putAll(knoxDoPolicies.buildStandardPolicies(false));
            filtered.putAll(knoxPasswordPolicies.buildDefaultPolicies());
            filtered.putAll(premiumPolicies.buildLegacyDefaults(policies));
        }

        // DO maps are built when the controller is not personal, or when the device is
        // organization-owned with a managed profile on R and later. Both facial-auth variants are
        // added in this case.
        if (!personal || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile())) {
            if(KnoxLicenseKeyType.isPremium(licenseKeyType)) {
                filtered.putAll(knoxDoPolicies.buildDefaultPolicies(true));
                filtered.putAll(knoxPoliciesSupport.getGlobalPolicies(policies));
            }

            filtered.putAll(knoxPoliciesSupport.getStandardGlobalPolicies(policies));

            filtered.putAll(knoxDoPolicies.buildStandardPolicies(true));

            filtered.putAll(knoxRestrictions.buildFacialAuthPolicies(false));
            filtered.putAll(knoxRestrictions.buildFacialAuthPolicies(true));
        }

        return filtered;
    }

    @Override
    public void logPolicies(Map<String, String> policies) {
        // Forwards to the global helper's encryption-policy step.
        knoxPoliciesSupport.applyEncryptionPolicy(policies);
    }

    @Override
    public boolean isLockRequired() {
        // Answers from the DO helper's revocation state.
        return knoxDoPolicies.isRevocationEnabled();
    }

    @Override
    public void onPolicyUpdate(Map<String, String> policies, Map<String, String> previousPolicies) {
        // The parent's update, including its Q-and-below copy, runs before the Knox fills;
        // external storage apps are filled only for premium licenses.
        super.onPolicyUpdate(policies, previousPolicies);

        knoxDoPolicies.fillBlockedWifiNetworks(policies, previousPolicies);
        if (KnoxLicenseKeyType.isPremium(licenseKeyType)) {
            knoxDoPolicies.fillExternalStorageApps(policies, previousPolicies);
        }
    }

    @Override
    public void setAuditRetention(int retentionDays) {
        // Retention days go to setSeverityRules with the same R-and-later organization-owned flag
        // that the DO audit-log policies use.
        knoxDoPolicies.setSeverityRules(retentionDays, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile());
    }
}
