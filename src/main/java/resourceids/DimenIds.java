package resourceids;

import com.brarovia.mobilefusion.client.R;

/**
 * Dimension and integer resources of the launch pad's views.
 */
public final class DimenIds {

    public static final int normalAlpha = R.integer.launchpad_normal_alpha;
    public static final int pressedAlpha = R.integer.launchpad_pressed_alpha;
    public static final int apps_list_bottom_padding = R.dimen.apps_list_bottom_padding;
    public static final int favorites_item_margin = R.dimen.favorites_item_margin;
    public static final int favorites_item_width = R.dimen.favorites_item_width;
    public static final int favorites_side_inset = R.dimen.favorites_side_inset;
    public static final int itemSpacing = R.dimen.item_spacing;
}
