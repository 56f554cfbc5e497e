package resources;

import com.brarovia.mobilefusion.client.R;

/**
 * Dimension ids of the launch pad's right pane and its quick-action icons.
 */
public final class SizeIds {
    public static final int quickActionSize = R.dimen.quick_action_size;
    public static final int quickActionMargin = R.dimen.quick_action_margin;
    public static final int rightPaneOffset = R.dimen.right_pane_offset;
}
