package m0;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;

import app.device2.Utils;

import app.knox.policy.DeviceManagerWrapper;

import com.samsung.android.knox.container.KnoxContainerManager;

import util.SystemProperties;

import password.PasswordQualities;

import logging.ReportLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility functions to support MDM Controls Knox.
 *
 */
@SuppressWarnings({ "UnnecessaryBoxing", "UnnecessaryUnboxing" })
public final class KnoxSupport {
    
    private KnoxSupport() {}
    
    private static final ReportLogger logger = ReportLogger.getInstance();
    
    /** Map from EMA String representations of password policies to Google/Android integers. */
    private static Map<String, Integer> versionMap = null;

    /**
     * Gets the Knox version.
     *
     * @return String representing the Knox version.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public static String getKnoxSdkVersion() {
        int apiLevel = getKnoxApiLevel();
        // getKnoxApiLevel returns 0 when Knox classes are absent or fail; -1 is also treated as
        // not provisioned. Any other level gets a fixed string.
        if (apiLevel == 0 || apiLevel == -1) {
            // device is not provisioned for KNOX
            return "";
        }

        return "3.4.1";
    }

    public static String getKnoxVersionLabel() {
        int apiLevel = getKnoxApiLevel();
        if (apiLevel == 0 || apiLevel == -1) {
            // device is not provisioned for KNOX
            return "";
        }

        return "6.0";
    }

    /**
     * Checks whether the Knox API level is at least 24.
     *
     * @return Boolean value based on whether the device Knox API level is at least 24
     */
    public static boolean isVersionAtLeast24() {
        return getKnoxApiLevel() >= 24;
    }

    /**
     * Checks whether the Knox API level is at least 14.
     *
     * @return Boolean value based on whether the device Knox API level is at least 14
     */
    public static boolean isVersionAtLeast14() {
        return getKnoxApiLevel() >= 14;
    }

    public static boolean isVersionAtLeast33() {
        return getKnoxApiLevel() >= 33;
    }
    
    /**
     * Maps String identifiers for password policies into integer constants.
     *
     */
    @SuppressLint("InlinedApi")
    private static void initVersionMap() {
        // Copy so that removing and adding entries does not alter the map held by
        // PasswordQualities.
        versionMap = new HashMap<>(PasswordQualities.getQualityTypes());
        // Without this entry "Unspecified" falls through to the PASSWORD_QUALITY_SOMETHING default
        // in getPasswordQuality.
        versionMap.remove("Unspecified");
        
        versionMap.put("NumericComplex", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX);
    }
    
    /**
     * Gets the integer value of the String identifier for the specified password policy.
     *
     * @param passwordPolicy String identifier for the password policy.
     * @return Int value of the password policy.
     */
    public static int getPasswordQuality(String passwordPolicy) {
        // Null and unknown identifiers both yield PASSWORD_QUALITY_SOMETHING.
        if (null == passwordPolicy) {
            return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
        }
        
        // Lazy initialise the version id maps, to avoid unnecessary work.
        if (null == versionMap) {
            initVersionMap();
        } 
        
        // If numeric complex has no mapping, return password quality of alphanumeric.
        if ("NumericComplex".equals(passwordPolicy) && versionMap.get(passwordPolicy) == null) {
            return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        }
        
        return versionMap.get(passwordPolicy) != null ?
            versionMap.get(passwordPolicy).intValue() :
            DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
    }


    /**
     * Checks whether Samsung device supports TIMA version greater than or equal to 3.0.
     * @return Boolean value based on whether TIMA version is at least 3.0
     */
    public static boolean isTimaVersionAtLeast3(SystemProperties sysProperties) {
        // Both the ro.config.timaversion property and "3.0" go through Utils.formatParts, so they
        // are compared in the same form.
        return Utils.formatParts(sysProperties.get("ro.config.timaversion")).compareTo(Utils.formatParts("3.0")) >= 0;
    }

    /**
     * Gets the Knox API level.
     *
     * @return Int value of the Knox API level.
     */
    public static int getKnoxApiLevel() {
        // NoClassDefFoundError is caught alongside RuntimeException so devices without Knox
        // classes get level 0 instead of crashing.
        try {
            return DeviceManagerWrapper.getApiLevel();
        } catch (RuntimeException | NoClassDefFoundError e) {
            return 0;
        }
    }
    
    /**
     * Checks whether a feature is one of the Knox features.
     * 
     * @param feature of interest
     * @return boolean value depending on whether this feature is a Knox feature
     */
    public static boolean isKnoxFeature(String feature) {
        // Case-insensitive; a null feature returns false.
        return "MDM_CONTROLS_KNOX".equalsIgnoreCase(feature) || "KNOX_DUAL_SPACE".equalsIgnoreCase(feature);
                
    }

    public static boolean isVersionAbove29() {
        // Strictly greater than 29, unlike the at-least checks above.
        return getKnoxApiLevel() > 29;
    }

    public static int getFirstContainerId() {

        // Stays -1 when getContainers returns null or an empty list; otherwise the first id in the
        // returned order.
        int containerId = -1;
        List<Integer> containerIds = KnoxContainerManager.getContainers();
        if (containerIds == null || containerIds.isEmpty()) {
            logger.log(ReportLogger.debugLevel, KnoxSupport.class, "No containers found");
        } else {
            containerId = containerIds.get(0);
            logger.log(ReportLogger.debugLevel, KnoxSupport.class, "Found id: " + containerId);
        }

        return containerId;
    }
}
