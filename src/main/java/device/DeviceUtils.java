package device;

import com.garrobex.ema.service.persistence.ApplicationProfile;

/**
 * Checks on app profiles that the catalog treats apart.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Good (BlackBerry Dynamics) apps are installed and removed through the Good container, so
     * the catalog handles them apart from the other apps.
     */
    public static boolean isSpecialProfile(ApplicationProfile profile) {
        return profile.isGoodApp();
    }
}
