/*
 * Builds a device id once, at class load. It strips manufacturer and model to ASCII letters and
 * digits, upper-cases both and joins them with an underscore.
 */
package ordering;

import android.os.Build;

import java.util.Locale;

class DeviceInfo {
    final static String deviceId;

    static {
        deviceId = String.format(Locale.ENGLISH,"%s_%s",
                sanitize(Build.MANUFACTURER).toUpperCase(Locale.ENGLISH),
                sanitize(Build.MODEL).toUpperCase(Locale.ENGLISH));
    }

    private static String sanitize(String key) {
        return key.replaceAll("[^A-Za-z0-9]", "");
    }
}
