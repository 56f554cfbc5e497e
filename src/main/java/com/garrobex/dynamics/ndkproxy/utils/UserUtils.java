/*
 * Returns device facts for a caller: OS release, model, system root and data directory paths, a
 * constant platform string, and DeviceSoftware's id and date.
 */
package com.garrobex.dynamics.ndkproxy.utils;

import android.os.Build;
import android.os.Environment;

import com.solmetro.gd.software.DeviceSoftware;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class UserUtils {
    private DeviceSoftware deviceSoftware = new DeviceSoftware();

    private String getUserName() {
        return Build.VERSION.RELEASE;
    }


    /**
     * Parses the DeviceSoftware date as yyyy-MM-dd in US locale into epoch milliseconds at local
     * midnight. A parse failure returns 0.
     */
    private long getUserEnrollmentDate() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return format.parse(DeviceSoftware.getDate()).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0L;
        }
    }

    private String getUserId() {
        return DeviceSoftware.getId();
    }

    private String getUserEmail() {
        return Build.MODEL;
    }

    private String getUserEmailAddress() {
        return Environment.getRootDirectory().getPath();
    }

    private String getUserZipCode() {
        return Environment.getDataDirectory().getPath();
    }

    private String getUserAddress() {
        // A constant; it does not query the device.
        return "Android";
    }
}
