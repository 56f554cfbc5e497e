/*
 * Finds an installed app store package and opens it, falling back to a toast when that is not
 * possible, and forwards other launch requests to ServiceLauncher. openAppDetails instead sends a
 * view intent for a uemappstore URI.
 */
package launcherutil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import resourceids.ColorIds;
import app.launcher.sections.BaseSection;

public class PlayStoreOpener {

    /**
     * Checks com.android.vending first, then com.google.market; null when neither is installed.
     */
    private static String findStorePackage(Context context) {
        if (isPackageInstalled(context, "com.android.vending")) {
            return "com.android.vending";
        } else {
            return isPackageInstalled(context, "com.google.market") ? "com.google.market" : null;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which is turned into
     * false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isStoreAvailable(Context context) {
        return null != findStorePackage(context);
    }

    public static void openOnStore(String storeLink, Activity activity, BaseSection item) {
        ServiceLauncher.openUrl(storeLink, activity, item);
    }

    public static void openStoreFallback(Activity activity, BaseSection item) {
        ServiceLauncher.launchSection(activity, item);
    }

    public static void launchApp(Activity activity, String launchUrl, BaseSection item) {
        ServiceLauncher.launch(activity, launchUrl, item);
    }

    public static void openAppDetails(Activity activity, String appId) {
        String uri = "uemappstore://openappdetails?AndroidId=" + appId;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            GdLogger.logDebug("LAUNCHER_LIB", "Failed to open app on appstore for " + uri);
        }
    }

    /**
     * Starts the store's launch intent and returns; if no store package is found or it has no
     * launch intent, logs and shows a short toast made of the STORE_PREFIX string, the section
     * label and a period.
     */
    public static void openPlayStore(Activity activity, BaseSection item) {
        String packageName = findStorePackage(activity);
        if (packageName != null) {
            Intent playStoreIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (playStoreIntent != null) {
                activity.startActivity(playStoreIntent);
                return;
            } else {
                GdLogger.logDebug(PlayStoreOpener.class, "Google PlayStore app is not installed!");
            }
        } else {
            GdLogger.logDebug(PlayStoreOpener.class, "Google PlayStore app is not installed!");
        }

        final String text = activity.getString(ColorIds.STORE_PREFIX) + item.getLabel() + ".";
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

}
