/*
 * Static helpers for device form factor, orientation, layout direction, keyboard and toasts, plus
 * density handling: parseDensity reads a density from an image file name and getScreenDensity from
 * the display, both yielding a Density value.
 */
package launcherutil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.BoolIds;

public class UiUtils {

    private static String TAG = "UiUtils";

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(BoolIds.TABLET);
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Positions the divider between favorites and sections takes in the list: one in portrait,
     * where it sits as a row of its own, none otherwise.
     */
    public static int getDividerAdjustment(Activity activity) {
        return isPortrait(activity) ? 1 : 0;
    }

    public static boolean isRtl(View view) {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isChromeOs(Context context) {
        // Logs the result on every call with the string "LAUNCHER_LIB" as caller, so the line
        // shows its class name String and TAG as the tag.
        boolean value = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PC);
        GdLogger.logWarningTagged("LAUNCHER_LIB", TAG, "ChromeOS=" + value);
        return value;
    }

    public static void hideKeyboard(Context context, View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null; then nothing is hidden.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showToast(Activity activity, int resourceId) {
        Toast.makeText(activity, activity.getResources().getString(resourceId), Toast.LENGTH_SHORT).show();
    }

    private static Pattern DENSITY_PATTERN = Pattern.compile(".*_(\\p{Alpha}+dpi)\\.png");
    /**
     * Uses find with a greedy prefix, so the last _<letters>dpi.png wins: "icon_xhdpi.png" gives
     * XHDPI, "a_hdpi_mdpi.png" gives MDPI, and "icon.png" gives UNKNOWN; a matched but unlisted
     * word such as "tvdpi" also gives UNKNOWN.
     */
    public static Density parseDensity(String filename) {
        Matcher matcher = DENSITY_PATTERN.matcher(filename);
        return Density.parse(matcher.find() ? matcher.group(1) : null);
    }

    public static Density getScreenDensity(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Only the six exact bucket values are mapped; any other densityDpi, such as 213 or 420,
        // gives UNKNOWN.
        switch (metrics.densityDpi) {
            case 120: return Density.LDPI;
            case 160: return Density.MDPI;
            case 240: return Density.HDPI;
            case 320: return Density.XHDPI;
            case 480: return Density.XXHDPI;
            case 640: return Density.XXXHDPI;
            default: return Density.UNKNOWN;
        }
    }

    public enum Density {
        LDPI, MDPI, HDPI, XHDPI, XXHDPI, XXXHDPI, UNKNOWN;

        /**
         * Upper-cases with Locale.US so "xhdpi" maps to XHDPI whatever the device locale; null
         * input (NullPointerException) or an unlisted name (IllegalArgumentException) yields
         * UNKNOWN.
         */
        public static Density parse(String value) {
            try {
                return valueOf(value.toUpperCase(Locale.US));
            } catch (NullPointerException|IllegalArgumentException e) {
                return UNKNOWN;
            }
        }
    }

}
