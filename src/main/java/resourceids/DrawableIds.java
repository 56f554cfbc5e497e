package resourceids;

import com.brarovia.mobilefusion.client.R;

/**
 * Drawable ids the launcher screens and list rows use, under the names their code calls them.
 */
public final class DrawableIds {
    public static final int ICON_CRITICAL = R.drawable.icon_critical;
    public static final int ICON_HIGH = R.drawable.icon_high;
    public static final int ICON_LOW = R.drawable.icon_low;
    public static final int ICON_MEDIUM = R.drawable.icon_medium;
    public static final int ICON_UNKNOWN = R.drawable.icon_unknown;
    public static final int OVAL_CRITICAL = R.drawable.oval_critical;
    public static final int OVAL_HIGH = R.drawable.oval_high;
    public static final int OVAL_LOW = R.drawable.oval_low;
    public static final int OVAL_MEDIUM = R.drawable.oval_medium;
    public static final int OVAL_UNKNOWN = R.drawable.oval_unknown;
    public static final int PLACEHOLDER = R.drawable.placeholder;
    public static final int SECURITY_MEDIUM = R.drawable.security_medium;
    public static final int SECURITY_OVAL_MEDIUM = R.drawable.security_oval_medium;
    public static final int activeIcon = R.drawable.active_icon;
    public static final int browserIcon = R.drawable.browser_icon;
    public static final int defaultBackground = R.drawable.default_background;
    public static final int enterpriseIcon = R.drawable.enterprise_icon;
    public static final int ic_good_connect = R.drawable.ic_good_connect;
    public static final int inactiveIcon = R.drawable.inactive_icon;
    public static final int lowPriorityIcon = R.drawable.low_priority_icon;
    public static final int protectIcon = R.drawable.protect_icon;
    public static final int selectedBackground = R.drawable.selected_background;
    public static final int severityCritical = R.drawable.severity_critical;
    public static final int severityHigh = R.drawable.severity_high;
    public static final int severityLow = R.drawable.severity_low;
    public static final int severityMedium = R.drawable.severity_medium;
    public static final int severityUnknown = R.drawable.severity_unknown;
}
