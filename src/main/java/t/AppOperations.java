package t;

import android.content.Intent;
import android.net.Uri;

import app.config.ActivityLauncher;

/**
 * Installs and removes apps through the screens the user confirms: the store page for an install,
 * the system uninstall screen for a removal.
 */
public final class AppOperations {

    private AppOperations() {
    }

    public static void install(ActivityLauncher launcher, ApplicationEntry app) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getApplicationId()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launcher.startOrDeferActivity(intent, true);
    }

    /** The uninstall screen is shown as an important activity, not deferred. */
    public static void uninstall(ActivityLauncher launcher, ApplicationEntry app) {
        uninstall(launcher, app, true);
    }

    public static void uninstall(ActivityLauncher launcher, ApplicationEntry app, boolean important) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.getApplicationId()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launcher.startOrDeferActivity(intent, important);
    }
}
