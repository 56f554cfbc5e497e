package resourceids;

import com.brarovia.mobilefusion.client.R;

/**
 * Colour ids of the tint strip of a priority header row.
 */
public final class PriorityColorIds {
    public static final int critical = R.color.priority_critical;
    public static final int high = R.color.priority_high;
    public static final int medium = R.color.priority_medium;
    public static final int low = R.color.priority_low;
}
