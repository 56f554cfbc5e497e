/*
 * Static readers of Android Build fields. Two of them have fallbacks: the security patch string
 * becomes "" when the field is absent or null, and the hardware serial becomes null when access is
 * refused.
 */
package app.device2;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import logging.ReportLogger;

public final class DeviceInfo {
    private static final ReportLogger logger = ReportLogger.getInstance();

    private DeviceInfo() { /*private constructor*/ }

    public static String getSecurityPatch() {
        String securityPatch = null;

        try {
            // Build.VERSION.SECURITY_PATCH exists from API level 23; on older platforms reading it
            // raises NoSuchFieldError, which is caught here.
            securityPatch = android.os.Build.VERSION.SECURITY_PATCH;
        } catch (NoSuchFieldError e) {
            // do nothing
        }

        return securityPatch == null ? "" : securityPatch;
    }

    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getRelease() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getProduct() {
        return android.os.Build.PRODUCT;
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }

    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * Case-insensitive substring match, so arm64-v8a and armeabi-v7a both count and x86 entries do
     * not; empty entries are skipped.
     */
    public static boolean hasArmAbi() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if(TextUtils.isEmpty(abi)) {
                continue;
            }
            String lowerAbi = abi.toLowerCase(Locale.ENGLISH);

            if(lowerAbi.contains("arm")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lint checks for API level and permission are suppressed. Build.getSerial throws
     * SecurityException when the phone-state permission is not held, and that is logged and mapped
     * to null.
     */
    @SuppressLint({ "InlinedApi", "NewApi", "MissingPermission" })
    public static String getSerialNumber() {

        try {

            String serialNumber = Build.getSerial();
            return serialNumber;

        } catch (SecurityException exception) {
            logger.log(ReportLogger.warningLevel, DeviceInfo.class, "The hardware serial number is not available.");
            return null;
        }
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getBrand() {
        return Build.BRAND;
    }
}
