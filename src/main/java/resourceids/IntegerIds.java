package resourceids;

import com.brarovia.mobilefusion.client.R;

/**
 * Integer resources of the launch pad.
 */
public final class IntegerIds {
    public static final int max_favorites = R.integer.max_favorites;
}
