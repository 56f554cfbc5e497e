package com.garrobex.ema.ui.util;

import android.app.Activity;
import android.content.Context;

/**
 * Gives a screen the application's own theme, the one the manifest sets on the application.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static void applyTheme(Context context, Activity activity) {
        int theme = context.getApplicationInfo().theme;
        // An application without a theme keeps the screen's own.
        if (theme != 0) {
            activity.setTheme(theme);
        }
    }
}
