package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserManager;

import app.device2.ConfigUtils;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.RestrictionPolicyAdapter;

import password.ErrorList;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import logging.ReportLogger;

/**
 * Knox global (device-wide) policies for AfW: firmware recovery, OTA upgrade and fast
 * encryption, set through the Knox restriction policy. Device-wide settings are only offered to
 * the system user, or to the parent instance on an organization-owned device.
 */
public class AfwKnoxGlobalPolicyUtil {

    private final UserManager userManager;
    private final boolean forParent;
    private final RestrictionPolicyAdapter restrictionPolicy;

    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * forParent selects the Knox parent instance, for an organization-owned device with a managed
     * profile.
     */
    public AfwKnoxGlobalPolicyUtil(UserManager userManager, Context context, ComponentName admin,
                                   boolean forParent, DevicePolicyManager devicePolicyManager) {
        this.userManager = userManager;
        this.forParent = forParent;
        this.restrictionPolicy = new RestrictionPolicyAdapter(
                new DeviceManagerWrapper(forParent, context).getRestrictionPolicy2());
    }

    private boolean isDeviceWide() {
        return forParent || userManager.isSystemUser();
    }

    /**
     * An absent key allows the feature. Each result is recorded under the key it was read from.
     */
    public ErrorList applyStandardPolicies(Map<String, String> config) {
        ErrorList result = new ErrorList();
        if (!isDeviceWide()) {
            return result;
        }
        logger.log(ReportLogger.infoLevel, AfwKnoxGlobalPolicyUtil.class, "Setting AfW Knox global policies");

        boolean firmwareRecovery = ConfigUtils.getBooleanOrDefault(config, "allow.firmware.recovery", true);
        result.addError(restrictionPolicy.isFirmwareRecoveryAllowed() == firmwareRecovery
                || restrictionPolicy.allowFirmwareRecovery(firmwareRecovery), "allow.firmware.recovery");
        boolean otaUpgrade = ConfigUtils.getBooleanOrDefault(config, "allow.ota.upgrade", true);
        result.addError(restrictionPolicy.isOTAUpgradeAllowed() == otaUpgrade
                || restrictionPolicy.allowOTAUpgrade(otaUpgrade), "allow.ota.upgrade");
        return result;
    }

    /**
     * Fast encryption, for a premium license; unlike applyEncryptionPolicy the result is recorded
     * under its key. An absent key allows the feature.
     */
    public ErrorList applyPremiumPolicies(Map<String, String> config) {
        ErrorList result = new ErrorList();
        if (!isDeviceWide()) {
            return result;
        }
        boolean fastEncryption = ConfigUtils.getBooleanOrDefault(config, "allow.fast.encryption", true);
        result.addError(restrictionPolicy.isFastEncryptionAllowed() == fastEncryption
                || restrictionPolicy.allowFastEncryption(fastEncryption), "allow.fast.encryption");
        return result;
    }

    /**
     * Fast encryption only; a failure is logged, not reported.
     */
    public void applyEncryptionPolicy(Map<String, String> config) {
        if (!isDeviceWide()) {
            return;
        }
        boolean fastEncryption = ConfigUtils.getBooleanOrDefault(config, "allow.fast.encryption", true);
        if (restrictionPolicy.isFastEncryptionAllowed() != fastEncryption
                && !restrictionPolicy.allowFastEncryption(fastEncryption)) {
            logger.log(ReportLogger.warningLevel, AfwKnoxGlobalPolicyUtil.class,
                    "Failed to set allow fast encryption to " + fastEncryption);
        }
    }

    /**
     * Values are read live from the device, under the same keys as the config.
     */
    public Map<String, Object> getGlobalPolicyValues() {
        Map<String, Object> values = new HashMap<>();
        if (!isDeviceWide()) {
            return values;
        }
        values.put("allow.firmware.recovery", restrictionPolicy.isFirmwareRecoveryAllowed());
        values.put("allow.ota.upgrade", restrictionPolicy.isOTAUpgradeAllowed());
        values.put("allow.fast.encryption", restrictionPolicy.isFastEncryptionAllowed());
        return values;
    }

    /**
     * The global keys with the values that absent keys stand for, in insertion order.
     */
    public Map<String, String> getGlobalPolicies(Map<String, String> config) {
        Map<String, String> policies = new LinkedHashMap<>();
        if (!isDeviceWide()) {
            return policies;
        }
        policies.put("allow.firmware.recovery", "true");
        policies.put("allow.ota.upgrade", "true");
        policies.put("allow.fast.encryption", "true");
        return policies;
    }

    /**
     * The keys applyStandardPolicies sets without a premium license, with the values that absent
     * keys stand for, in insertion order.
     */
    public Map<String, String> getStandardGlobalPolicies(Map<String, String> config) {
        Map<String, String> policies = new LinkedHashMap<>();
        if (!isDeviceWide()) {
            return policies;
        }
        policies.put("allow.firmware.recovery", "true");
        policies.put("allow.ota.upgrade", "true");
        return policies;
    }
}
