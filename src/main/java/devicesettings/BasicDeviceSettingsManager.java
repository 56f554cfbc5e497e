package devicesettings;

import android.content.Context;

/**
 * Device settings for modes that control none: there is nothing to refresh or reset.
 */
public class BasicDeviceSettingsManager implements DeviceSettingsManager {
    public BasicDeviceSettingsManager(Context context) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void reset() {
    }
}
