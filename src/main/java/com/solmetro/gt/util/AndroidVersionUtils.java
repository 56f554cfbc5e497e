package com.solmetro.gt.util;

import android.os.Build;

/**
 * Android version checks the ICC layer depends on.
 */
public final class AndroidVersionUtils {
    /** From Android 10 an app in the background may not start activities. */
    public static boolean androidHasBackgroundActivityStartRestrictions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
