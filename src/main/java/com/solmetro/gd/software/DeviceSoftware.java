package com.solmetro.gd.software;

import android.os.Build;

/**
 * The software the device runs: its security patch level and build id.
 */
public class DeviceSoftware {

    /**
     * The security patch level as yyyy-MM-dd, for example "2024-05-01".
     */
    public static String getDate() {
        return Build.VERSION.SECURITY_PATCH;
    }

    public static String getId() {
        return Build.ID;
    }
}
