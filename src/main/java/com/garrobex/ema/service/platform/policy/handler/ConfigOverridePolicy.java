package com.garrobex.ema.service.platform.policy.handler;

import android.content.ComponentName;
import android.content.Context;

import com.garrobex.ema.service.platform.common.IntentLauncher;
import com.garrobex.ema.service.platform.common.PolicyCallback;
import com.garrobex.ema.service.platform.common.PolicySettings;
import com.garrobex.ema.service.platform.common.policy.PolicyException;
import com.garrobex.ema.service.platform.common.policy.PolicyResult;
import com.garrobex.ema.service.platform.common.policy.PolicyUtils;
import com.garrobex.emalib.util.ConfigUtils;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Policy that adds configuration overrides on top of the settings and keys produced by BasePolicy,
 * delegating to configDelegate and policyFeature when a delegate is present.
 */
public class ConfigOverridePolicy extends BasePolicy {
    private boolean stripVpnSettings;

    public ConfigOverridePolicy(Context context, ComponentName mAdminName, PolicySettings mPolicySettings, boolean stripVpnSettings, IntentLauncher intentLauncher, PolicyCallback policyCallback)
            throws PolicyException {
        super(context, mAdminName, mPolicySettings, KnoxLicenseKeyType.all, intentLauncher, policyCallback);
        this.stripVpnSettings = stripVpnSettings;
    }

    /**
     * Reads "enable.certificate.validation" from the config, falling back to false when the key is
     * absent.
     */
    private PolicyResult certificateValidationSetting(Map<String, String> configs) {

        PolicyResult result;
        boolean certificateValidationSettingNew = ValueConverter
                .toBoolean(ConfigUtils.getBoolean(configs, "enable.certificate.validation",
                        ValueConverter::parseBoolean, false));

        result = new PolicyResult(certificateValidationSettingNew, "enable.certificate.validation");

        return result;

    }

    private Map<String, String> buildOverrides(Map<String, String> config) {

        // LinkedHashMap keeps insertion order, so getKeys reports the override keys in the order
        // they are put below.
        Map<String, String> sortedOverrides = new LinkedHashMap<>();

        if (stripVpnSettings) {

            sortedOverrides.remove("force.vpn");
            sortedOverrides.remove("force.vpn.bscp");
            sortedOverrides.remove("force.vpn.force.work");
            sortedOverrides.remove("force.vpn.packageid");
        }

        if (configDelegate != null) {

            // Delegate values go in first, so feature settings put next replace them on any
            // duplicate key.
            sortedOverrides.putAll(configDelegate.getConfigValues(false));
            sortedOverrides.putAll(policyFeature.resolveFeatureSettings(config));
        } else {
            // Without a delegate, the only override forces certificate validation to "false".
            sortedOverrides.put("enable.certificate.validation", "false");
        }

        return sortedOverrides;
    }

    @Override
    public Map<String, Object> getPolicyValues() {

        Map<String, Object> policyValues = super.getPolicyValues();

        if (configDelegate != null) {
            policyValues.putAll(configDelegate.getConfigPolicyValues(false));
            policyValues.putAll(policyFeature.getFeaturePolicyValues());
        }

        return policyValues;
    }

    @Override
    public boolean checkAccess(String packageName, boolean canChangeState, Set<String> individualStateConfigs, boolean isFeatureOnConfig) {

        if (isFeatureOnConfig && stripVpnSettings) {
            // With a feature-on config and VPN stripping, the caller's package, state flag and
            // individual configs are all ignored.
            return super.checkAccess(null, false, null, true);
        } else {

            return super.checkAccess(packageName, canChangeState, individualStateConfigs,
                    isFeatureOnConfig);
        }
    }

    @Override
    public void validate(Map<String, String> originalConfig, List<String> accessibleKeys) throws PolicyException {

        // The parent validates first, so a PolicyException from it stops anything here from being
        // applied.
        super.validate(originalConfig, accessibleKeys);

        PolicyResult result = new PolicyResult();

        if (configDelegate != null) {

            PolicyResult configResult;

            result.merge(configDelegate.buildConfigSettings(originalConfig, false));
            result.merge(policyFeature.buildFeatureSettings(originalConfig));

            // The config result is merged after the built settings and feature settings.
            configResult = configDelegate.buildConfigResult(originalConfig, false);
            result.merge(configResult);
        } else {

            PolicyResult certificateValidationConfigResult = certificateValidationSetting(originalConfig);
            result.merge(certificateValidationConfigResult);
        }

        // All merged results are applied together, once, under this policy's name.
        PolicyUtils.applyPolicy(policyName, result);
    }

    @Override
    public List<String> getKeys(Map<String, String> config) {
        // The keys this policy affects are the parent's keys combined with the overridden ones
        List<String> keys = new ArrayList<>();
        // This is a plain list, so a key present both in the parent's keys and in the overrides
        // appears twice.
        keys.addAll(super.getKeys(config));

        keys.addAll(buildOverrides(config).keySet());
        return keys;
    }

    @Override
    public Map<String, String> resolveSettings(Map<String, String> config) {

        Map<String, String> standardOverriddenSettings = super.resolveSettings(config);
        // Override values replace the parent's values for any shared key.
        standardOverriddenSettings.putAll(buildOverrides(config));

        return standardOverriddenSettings;
    }

    @Override
    public boolean isEnabled() {
        if (configDelegate != null) {
            // With a delegate, only the delegate decides whether this policy is enabled; the
            // parent is not consulted.
            return configDelegate.isConfigEnabled();
        } else {
            return super.isEnabled();
        }
    }

    @Override
    public void onPolicyChanged(Map<String, String> lastConfig, Map<String, String> changedConfig) {
        super.onPolicyChanged(lastConfig, changedConfig);
        if (configDelegate != null) {
            // Runs after the parent has handled the change.
            configDelegate.applyConfig(lastConfig, changedConfig);
        }
    }
}
