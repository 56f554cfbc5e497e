package resourceids;

import com.brarovia.mobilefusion.client.R;

/**
 * Animation ids of the launch pad's transitions.
 */
public final class AnimIds {
    public static final int launchpad_exit = R.anim.launchpad_exit;
}
