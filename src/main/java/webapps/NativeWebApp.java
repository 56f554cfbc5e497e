/*
 * Web app entry that opens its URL with the device's browser apps, or starts a fallback package
 * when the URL is empty. launch picks the path. A non-empty URL goes to openInBrowser, which first
 * tries the resolved default handler and falls back to a chooser. An empty URL uses launchPackage
 * if a package name is set, and otherwise shows the empty-URL toast.
 */
package webapps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import resourceids.ColorIds;
import launcherutil.GdLogger;
import launcherutil.UiUtils;

/**
 * A WebApp object with a URL, which launches in a native browser.
 */

public class NativeWebApp extends WebAppBase {

    /**
     * Package started only when the URL is empty; it is ignored whenever a URL is present.
     */
    private String launchPackageName;

    public NativeWebApp(final Drawable icon,
                        final String name,
                        final String url,
                        final String id,
                        final String lauchPackageName) {
        super(icon, name, url, id);
        this.launchPackageName = lauchPackageName;
    }

    @Override
    public int getSectionType() {
        return 5;
    }

    @Override
    public void launch(final Activity activity) {
        final String urlString = url;
        GdLogger.logWarning(NativeWebApp.class, "[WebApps] Opening in native browser, url:" + urlString);
        if (TextUtils.isEmpty(urlString)) {
            // A null or "" package name means nothing can be launched, so the user gets the
            // empty-URL toast.
            if (TextUtils.isEmpty(launchPackageName)) {
                UiUtils.showToast(activity, ColorIds.EMPTY_URL);
            } else {
                launchPackage(activity);
            }
            return;
        }
        openInBrowser(activity);
    }

    private void openInBrowser(final Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        // Returns true only if it already started the default handler; otherwise the chooser is
        // shown.
        if (openInDefaultBrowser(activity, intent)) {
            GdLogger.logWarning(NativeWebApp.class, "[WebApps] Started with default browser");
        } else {
            openBrowserChooser(activity, intent);
        }
    }

    private boolean openInDefaultBrowser(final Activity activity, final Intent intent) {
        final PackageManager pm = activity.getPackageManager();
        final ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // resolveActivity returns the system ResolverActivity when several apps match and no
        // default is set. That case is treated as having no default, so the custom chooser handles
        // it.
        if (resolveInfo != null && !resolveInfo.activityInfo.name.equals("com.android.internal.app.ResolverActivity")) {
            final String packageName = resolveInfo.activityInfo.packageName;
            GdLogger.logWarning(NativeWebApp.class, "[WebApps] default browser package:" + packageName);

            // This ensures the activity that is launched is the default handler.
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            activity.startActivity(intent);

            return true;
        }

        return false;
    }

    private void openBrowserChooser(final Activity activity, final Intent intent) {
        GdLogger.logWarning(NativeWebApp.class, "[WebApps] Start Browser Chooser");
        // The chooser wraps the same ACTION_VIEW intent, and the components listed in the extra
        // below are dropped from its list.
        final Intent chooserIntent = Intent.createChooser(intent, "Choose Your Browser");
        // Add exclude_components property which exclude gdgma from being a part of browser chooser.
        chooserIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                new ComponentName[] {
                        new ComponentName("com.solmetro.gdgma", "com.solmetro.chrome.gdgma.gd.LaunchActivity"),
                        new ComponentName("com.solmetro.goodaccess.enterprise", "com.solmetro.chrome.gdgma.gd.LaunchActivity")
                });
        activity.startActivity(chooserIntent);
    }

    private void launchPackage(final Activity activity) {
        final PackageManager pm = activity.getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, which leads to the launch-failed toast.
        final Intent intent = pm.getLaunchIntentForPackage(launchPackageName);
        if (intent != null) {
            activity.startActivity(intent);
        } else {
            UiUtils.showToast(activity, ColorIds.LAUNCH_FAILED);
        }
    }
}
