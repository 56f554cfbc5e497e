package device;

import com.garrobex.ema.service.persistence.ApplicationProfile;

import dialogs.DialogHelper;

/**
 * Checks on app profiles that the catalog treats apart.
 */
public final class DeviceUtils {

    /**
     * Whether the app is present on its side, the check the applications screen (DialogHelper)
     * and the notification poll (ApplicationStateManager) make in the same attention rules.
     */
    public static boolean isSpecialProfile(ApplicationProfile profile) {
        return DialogHelper.isProfileAllowed(profile);
    }
}
