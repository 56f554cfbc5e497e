package launcherutil;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Build policy for what the launcher's log lines and browser entry may show. In a debuggable build
 * logging is not restricted to sanitized values: GdLogger then writes values in full.
 */
public class BrowserPolicy2 {

    private static boolean restricted;

    /**
     * Read once from the application's flags when GD logging is initialized.
     */
    public static void apply(Context context) {
        restricted = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isRestricted() {
        return restricted;
    }

    public static Drawable getIcon(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }
}
