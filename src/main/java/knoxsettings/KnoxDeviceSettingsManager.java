package knoxsettings;

import android.content.Context;

import devicesettings.BasicDeviceSettingsManager;

/**
 * Device settings of the Knox modes; the container flag tells a Knox container type from Knox MDM.
 * No Knox setting is refreshed or reset per job yet, so this keeps the basic behaviour.
 */
public class KnoxDeviceSettingsManager extends BasicDeviceSettingsManager {
    public KnoxDeviceSettingsManager(Context context, boolean container, boolean organizationOwned) {
        super(context);
    }
}
