package resources;

import com.brarovia.mobilefusion.client.R;

/**
 * String ids of the severity labels the security status screen shows.
 */
public final class StringIds {

    public static final int severityCritical = R.string.severity_critical;
    public static final int severityHigh = R.string.severity_high;
    public static final int severityMedium = R.string.severity_medium;
    public static final int severityLow = R.string.severity_low;
    public static final int severityUnknown = R.string.severity_unknown;
}
