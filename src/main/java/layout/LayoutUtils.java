package layout;

import android.content.Context;

import com.brarovia.mobilefusion.client.R;

/**
 * Sizes of the launch pad's app grid: how many columns it has and how wide the screen is.
 */
public final class LayoutUtils {

    /**
     * Columns of the apps grid and of a full favorites strip, from the launchpad_columns resource,
     * which differs by screen size and orientation.
     */
    public static int getColumnCount(Context context) {
        return context.getResources().getInteger(R.integer.launchpad_columns);
    }

    /**
     * Current screen width in pixels; it changes with rotation and multi-window.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
