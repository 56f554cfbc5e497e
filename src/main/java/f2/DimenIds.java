package f2;

import com.brarovia.mobilefusion.client.R;

/**
 * Dimension and integer resources of the launch pad's views.
 */
public final class DimenIds {

    public static final int normalAlpha = R.integer.launchpad_normal_alpha;
    public static final int pressedAlpha = R.integer.launchpad_pressed_alpha;
}
