package afwsettings;

import android.content.ComponentName;
import android.content.Context;

import devicesettings.BasicDeviceSettingsManager;

/**
 * Device settings of an Android for Work mode, bound to the device-admin component. No setting is
 * refreshed or reset per job yet, so this keeps the basic behaviour.
 */
public class AfwFullControlSettingsManager extends BasicDeviceSettingsManager {
    public AfwFullControlSettingsManager(Context context, ComponentName adminComponent) {
        super(context);
    }
}
