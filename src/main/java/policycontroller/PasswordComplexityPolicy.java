/*
 * Turns a password config map into a required password complexity and writes it to
 * DevicePolicyManager. An explicit complexity key wins; without one, applyComplexity derives a
 * value from the quality key and minimum length through getQualityFromMap and
 * getLengthBasedQuality. Writes happen only when the value differs from what the device manager
 * reports, except applyDefaultComplexity, which always writes NONE. The afw flag swaps every key
 * for its password.afw variant.
 */
package policycontroller;

import android.app.admin.DevicePolicyManager;

import app.device2.ConfigUtils;

import password.PasswordQualities;

import java.util.Map;

import logging.ReportLogger;

/**
 * Handles password complexity setting
 */
public class PasswordComplexityPolicy {

    private final ReportLogger logger = ReportLogger.getInstance();
    private final DevicePolicyManager devicePolicyManager;

    public PasswordComplexityPolicy(DevicePolicyManager devicePolicyManager) {
        this.devicePolicyManager = devicePolicyManager;
    }

    /**
     * Returns 0 when the quality key is missing or maps to a quality not handled below. Example:
     * numeric quality with password.length.min.count of 8 returns 327680, while a length of 7 or a
     * missing length (read as 0) returns PASSWORD_QUALITY_SOMETHING. Being static, it needs no
     * device manager.
     */
    public static int getQualityFromMap(Map<String, String> map, boolean afw) {
        final String tPW = (afw) ? "password.afw.quality" : "password.quality";
        final String rawQuality = map.get(tPW);
        int quality = PasswordQualities.getQualityType(rawQuality);
        // A null raw value is forced to 0 whatever getQualityType returns for it, so a missing key
        // always reaches the default case.
        quality = (rawQuality != null) ? quality : 0;
        switch (quality) {
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING: {
                return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
            }
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC: {
                // numeric with a minimum length of 8 or more maps to high complexity
                int minLength = ConfigUtils.getIntOrDefault(map, (afw) ? "password.afw.length.min.count" : "password.length.min.count", 0);
                if (minLength >= 8) {
                    return 327680;
                }
                return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
            }
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX: {
                return getLengthBasedQuality(quality, map, afw);
            }
            default: return 0;
        }
    }

    /**
     * Returns -1 as a sentinel when the key for the chosen profile is absent, telling
     * applyComplexity to fall back to the quality-based value; the other profile's key is never
     * consulted.
     */
    private int getComplexityFromMap(Map<String, String> map, boolean afw) {
        if (!afw) {
            return map.containsKey("password.complexity")
                    ? PasswordQualities.getComplexityType(map.get("password.complexity"))
                    : -1;
        }
        return map.containsKey("password.afw.complexity")
                ? PasswordQualities.getComplexityType(map.get("password.afw.complexity"))
                : -1;
    }

    /**
     * Example: alphanumeric with minimum length 5 gives 196608 and with 6 gives 327680, while
     * numeric complex needs 8 before it moves up. The incoming quality is only compared and never
     * returned as is.
     */
    private static int getLengthBasedQuality(
            int quality,
            Map<String, String> payload,
            boolean afw) {
        // medium complexity below the minimum length (8 for numeric complex, 6 otherwise), high from there on
        int calculatedQuality = quality;
        int minLength = ConfigUtils.getIntOrDefault(payload, (afw) ? "password.afw.length.min.count" : "password.length.min.count", 0);
        if (calculatedQuality == 196608) {
            calculatedQuality = (minLength < 8) ? 196608 : 327680;
        } else {
            calculatedQuality = (minLength < 6) ? 196608 : 327680;
        }

        return calculatedQuality;
    }

    public void applyComplexity(Map<String, String> config, boolean isWork) {
        // The explicit complexity key is checked first, so it overrides quality and length when
        // both are set.
        int complexity = getComplexityFromMap(config, isWork);
        if (complexity == -1) {
            complexity = getQualityFromMap(config, isWork);
        }
        // Comparing with the current required complexity skips both the write and the log when
        // nothing would change.
        if (this.devicePolicyManager.getRequiredPasswordComplexity() != complexity) {
            this.logger.log(ReportLogger.infoLevel, PasswordComplexityPolicy.class,
                    "Setting password complexity to: " + PasswordQualities.getComplexityName(complexity));
            devicePolicyManager.setRequiredPasswordComplexity(complexity);
        }
    }

    public void applyDefaultComplexity() {
        this.logger.log(ReportLogger.infoLevel, PasswordComplexityPolicy.class, "Setting password complexity to default of NONE");
        // Writes unconditionally, unlike applyComplexity, so it also logs on every call.
        devicePolicyManager.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
    }
}
