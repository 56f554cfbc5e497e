package common;

import android.os.Build;

/**
 * Build facts of the device that the reports send: SDK level and the hardware, model, brand,
 * maker and product names.
 */
public final class BuildInfo {
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getHardwareId() {
        return Build.HARDWARE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getProductName() {
        return Build.PRODUCT;
    }
}
