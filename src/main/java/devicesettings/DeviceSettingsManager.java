package devicesettings;

/**
 * Keeps the device settings the management mode controls: refresh applies them again, reset
 * returns them to the device defaults.
 */
public interface DeviceSettingsManager {
    void refresh();

    void reset();
}
