package sections;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import app.launcher.sections.BaseSection;
import launcherutil.PlayStoreOpener;
import launcherutil.ServiceLauncher;
import webapps.WebAppsResponse.AppStoreType;

/**
 * The app store button of the launch pad: Google Play for GPLAY, otherwise the app store
 * ("bbappStore") section of the given package. Its own package name is "bbappStore", the name
 * AppsAdapter looks for to put the unseen apps overlay on it.
 */
public class AppStoreSection extends BaseSection {

    private final AppStoreType appStoreType;
    private final String storePackage;

    public AppStoreSection(AppStoreType appStoreType, String packageName, Drawable icon, String title) {
        super(icon, title, "bbappStore", "bbappStore");
        this.appStoreType = appStoreType;
        this.storePackage = packageName;
    }

    @Override
    public int getSectionType() {
        return 1;
    }

    @Override
    public void launch(Activity activity) {
        if (appStoreType == AppStoreType.GPLAY) {
            PlayStoreOpener.openPlayStore(activity, this);
        } else {
            ServiceLauncher.launch(activity, storePackage, this);
        }
    }
}
