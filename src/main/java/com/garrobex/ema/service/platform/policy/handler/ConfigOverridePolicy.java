/*
 * Extends a base device policy so that each reported setting, key list, status map and apply step
 * first takes the parent's result and then adds overrides. When the inherited facePolicy field is
 * non-null, the overrides come from it and from messagingPolicy. When it is null, the only
 * addition is the enable.certificate.validation key: buildOverrides reports it as "false", and
 * certificateValidationSetting applies it from the incoming config. The stripVpnSettings flag is
 * fixed at construction and changes how isCompliant forwards its arguments. Apply results are
 * gathered into one ErrorList and handed to MisaBexHelper at the end.
 */
package com.garrobex.ema.service.platform.policy.handler;

import android.content.ComponentName;
import android.content.Context;

import app.config.ActivityLauncher;
import app.config.PreferredActivityManager;
import app.device2.ConfigUtils;
import core.DeviceRestrictions;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import password.ErrorList;
import password.MisaBexHelper;
import mdm.BaseKnoxPolicy;
import policy.PolicyException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Policy that adds configuration overrides on top of the settings and keys produced by BasePolicy,
 * delegating to facePolicy and messagingPolicy when a delegate is present.
 */
public class ConfigOverridePolicy extends BaseKnoxPolicy {
    /**
     * Set once by the constructor and read by isCompliant.
     */
    private boolean stripVpnSettings;

    public ConfigOverridePolicy(Context context, ComponentName mAdminName, DeviceRestrictions mPolicySettings, boolean stripVpnSettings, ActivityLauncher intentLauncher, PreferredActivityManager policyCallback)
            throws PolicyException {
        // The license key type is fixed to all here; callers cannot choose it.
        super(context, mAdminName, mPolicySettings, KnoxLicenseKeyType.all, intentLauncher, policyCallback);
        this.stripVpnSettings = stripVpnSettings;
    }

    /**
     * Builds the result used when no facePolicy delegate exists: the boolean found under
     * enable.certificate.validation, with false passed to ConfigUtils.getBooleanOrDefault as the
     * default.
     */
    private ErrorList certificateValidationSetting(Map<String, String> configs) {

        ErrorList result;
        boolean certificateValidationSettingNew = ConfigUtils.getBooleanOrDefault(configs, "enable.certificate.validation", false);

        result = new ErrorList(certificateValidationSettingNew, "enable.certificate.validation");

        return result;

    }

    /**
     * Returns a new insertion-ordered map on each call, so callers can merge it into their own
     * maps. With a delegate, facePolicy defaults go in before messagingPolicy globals, so a key
     * present in both ends with the messagingPolicy value.
     */
    private Map<String, String> buildOverrides(Map<String, String> config) {

        Map<String, String> sortedOverrides = new LinkedHashMap<>();

        if (stripVpnSettings) {

            sortedOverrides.remove("force.vpn");
            sortedOverrides.remove("force.vpn.bscp");
            sortedOverrides.remove("force.vpn.force.work");
            sortedOverrides.remove("force.vpn.packageid");
        }

        if (facePolicy != null) {

            sortedOverrides.putAll(facePolicy.buildDefaultPolicies(false));
            sortedOverrides.putAll(messagingPolicy.getGlobalPolicies(config));
        } else {
            // Without a delegate, the override reports certificate validation as off whatever the
            // incoming config holds.
            sortedOverrides.put("enable.certificate.validation", "false");
        }

        return sortedOverrides;
    }

    /**
     * Adds the delegate's standard values and then the messaging global values on top of the
     * parent's status map; a later put replaces an earlier entry with the same key.
     */
    @Override
    public Map<String, Object> getPolicyStatus() {

        Map<String, Object> policyValues = super.getPolicyStatus();

        if (facePolicy != null) {
            policyValues.putAll(facePolicy.getStandardPolicies(false));
            policyValues.putAll(messagingPolicy.getGlobalPolicyValues());
        }

        return policyValues;
    }

    /**
     * When isFeatureOnConfig and stripVpnSettings are both true, the caller's package, state flag
     * and config set are dropped and the parent decides with null, false, null and true; otherwise
     * the call passes straight through.
     */
    @Override
    public boolean isCompliant(String packageName, boolean canChangeState, Set<String> individualStateConfigs, boolean isFeatureOnConfig) {

        if (isFeatureOnConfig && stripVpnSettings) {
            return super.isCompliant(null, false, null, true);
        } else {

            return super.isCompliant(packageName, canChangeState, individualStateConfigs,
                    isFeatureOnConfig);
        }
    }

    @Override
    public void applyPolicies(Map<String, String> originalConfig, List<String> accessibleKeys) throws PolicyException {

        // The parent applies its policies first, so a PolicyException thrown there stops the
        // override steps below from running.
        super.applyPolicies(originalConfig, accessibleKeys);

        ErrorList result = new ErrorList();

        if (facePolicy != null) {

            ErrorList configResult;

            // Results are merged in a fixed order: premium policies, then the iris authentication
            // result, then standard policies.
            result.merge(facePolicy.applyPremiumPolicies(originalConfig, false));
            result.merge(irisAuthenticationPolicy(originalConfig));

            configResult = facePolicy.applyStandardPolicies(originalConfig, false);
            result.merge(configResult);
        } else {

            ErrorList certificateValidationConfigResult = certificateValidationSetting(originalConfig);
            result.merge(certificateValidationConfigResult);
        }

        // Runs after either branch and receives the combined result.
        MisaBexHelper.applyMisaBex(context, result);
    }

    @Override
    public List<String> getPolicyKeys(Map<String, String> config) {
        // The keys this policy affects are the parent's keys combined with the overridden ones
        List<String> keys = new ArrayList<>();
        keys.addAll(super.getPolicyKeys(config));

        // The list is an ArrayList, so a key returned by both the parent and buildOverrides
        // appears twice.
        keys.addAll(buildOverrides(config).keySet());
        return keys;
    }

    @Override
    public Map<String, String> filterPolicies(Map<String, String> config) {

        Map<String, String> standardOverriddenSettings = super.filterPolicies(config);
        // Override values replace parent values for the same key because putAll runs after the
        // parent's filtering.
        standardOverriddenSettings.putAll(buildOverrides(config));

        return standardOverriddenSettings;
    }

    /**
     * With a delegate, the lock decision comes only from its revocation setting and the parent is
     * not asked.
     */
    @Override
    public boolean isLockRequired() {
        if (facePolicy != null) {
            return facePolicy.isRevocationEnabled();
        } else {
            return super.isLockRequired();
        }
    }

    @Override
    public void collectPolicyData(Map<String, String> lastConfig, Map<String, String> changedConfig) {
        // The parent collects first; the delegate then adds its external storage app data to the
        // same two maps.
        super.collectPolicyData(lastConfig, changedConfig);
        if (facePolicy != null) {
            facePolicy.fillExternalStorageApps(lastConfig, changedConfig);
        }
    }
}
