package launcher;

import com.brarovia.mobilefusion.client.R;

/**
 * Boolean resource ids, under the names their callers use.
 */
public final class BoolIds {
    public static final int TABLET = R.bool.tablet;
}
