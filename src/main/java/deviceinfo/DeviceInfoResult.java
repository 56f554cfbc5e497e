package deviceinfo;

/**
 * The overall outcome of one round of device info reports.
 */
public class DeviceInfoResult extends SendInfoResult {
}
