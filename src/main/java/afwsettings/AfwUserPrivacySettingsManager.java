package afwsettings;

import android.content.Context;

import devicesettings.BasicDeviceSettingsManager;

/**
 * Device settings of the AFW user-privacy mode, which controls no device setting.
 */
public class AfwUserPrivacySettingsManager extends BasicDeviceSettingsManager {
    public AfwUserPrivacySettingsManager(Context context) {
        super(context);
    }
}
