package app.util;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Reads Parcelable values from a Bundle on every API level.
 */
public final class BundleUtils {

    @SuppressWarnings("deprecation")
    public static Parcelable getParcelable(Bundle bundle, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return bundle.getParcelable(key, Parcelable.class);
        }
        return bundle.getParcelable(key);
    }
}
