package startup;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;

/**
 * Start-up check run by the splash screen before it builds its layout: the client manages the device
 * through the device policy service, so a device without it is not supported.
 */
public final class AppRestrictionLogTag {

    public static void enable(Activity activity) {
        if (activity.getSystemService(DevicePolicyManager.class) == null) {
            throw new UnsupportedOperationException("Device policy service not available");
        }
    }
}
