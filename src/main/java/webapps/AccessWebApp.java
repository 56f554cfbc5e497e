/*
 * Web app entry that opens its URL through ServiceLauncher, handing over the activity and itself.
 * An empty URL shows a toast instead of launching.
 */
package webapps;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import resourceids.ColorIds;
import launcherutil.ServiceLauncher;
import launcherutil.GdLogger;
import launcherutil.UiUtils;

/**
 * A WebApp object with a URL, which launches in Access web browser.
 */

public class AccessWebApp extends WebAppBase {

    public AccessWebApp(final Drawable icon,
                        final String name,
                        final String url,
                        final String id) {
        super(icon, name, url, id);
    }

    @Override
    public int getSectionType() {
        // Fixed section type for every instance. NativeWebApp returns 5, so the two kinds stay
        // distinguishable.
        return 4;
    }

    @Override
    public void launch(final Activity activity) {
        final String urlString = url;
        GdLogger.logWarning(AccessWebApp.class, "[WebApps] Opening in Access browser, url:" + urlString);
        // TextUtils.isEmpty catches both null and "", so neither reaches openUrl. The URL is
        // logged before this check, so an empty value is logged too.
        if (TextUtils.isEmpty(urlString)) {
            final String name = getLabel();
            GdLogger.logDebug(AccessWebApp.class, "Failed to launch web app " + name + ": url is empty.");
            UiUtils.showToast(activity, ColorIds.EMPTY_URL);

            return;
        }
        ServiceLauncher.openUrl(
            urlString,
            activity,
            this
        );
    }
}
