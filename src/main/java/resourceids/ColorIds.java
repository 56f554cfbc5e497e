package resourceids;

import com.brarovia.mobilefusion.client.R;

/**
 * Colour and string ids the launcher screens and list rows use, under the names their code calls them.
 */
public final class ColorIds {
    public static final int behavioralCritical = R.color.behavioral_critical;
    public static final int behavioralHigh = R.color.behavioral_high;
    public static final int behavioralMedium = R.color.behavioral_medium;
    public static final int behavioralLow = R.color.behavioral_low;
    public static final int geozoneCritical = R.color.geozone_critical;
    public static final int geozoneHigh = R.color.geozone_high;
    public static final int geozoneMedium = R.color.geozone_medium;
    public static final int geozoneLow = R.color.geozone_low;
    public static final int ipAddressElevated = R.color.ip_address_elevated;
    public static final int ipAddressLow = R.color.ip_address_low;
    public static final int biometricElevated = R.color.biometric_elevated;
    public static final int biometricLow = R.color.biometric_low;
    public static final int severityCritical = R.color.severity_critical;
    public static final int severityHigh = R.color.severity_high;
    public static final int severityMedium = R.color.severity_medium;
    public static final int severityLow = R.color.severity_low;
    public static final int severityUnknown = R.color.severity_unknown;
    public static final int BIS_STATUS_DESCRIPTION = R.string.bis_status_description;
    public static final int CERTIFICATE_STATUS_DESCRIPTION = R.string.certificate_status_description;
    public static final int DEFAULT_DESCRIPTION = R.string.default_description;
    public static final int DISABLED_MESSAGE = R.string.disabled_message;
    public static final int ENABLED_MESSAGE = R.string.enabled_message;
    public static final int EMPTY_URL = R.string.empty_url;
    public static final int LAUNCH_FAILED = R.string.launch_failed;
    public static final int STORE_PREFIX = R.string.store_prefix;
    public static final int browserTitle = R.string.browser_title;
    public static final int good_connect_name = R.string.good_connect_name;
}
