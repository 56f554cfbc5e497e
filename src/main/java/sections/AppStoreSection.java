package sections;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import app.launcher.sections.BaseSection;
import f4.PlayStoreOpener;
import f4.ServiceLauncher;
import l2.WebAppsResponse.AppStoreType;

/**
 * The app store button of the launch pad: Google Play for GPLAY, otherwise the app store
 * ("bbappStore") section of the given package.
 */
public class AppStoreSection extends BaseSection {

    private final AppStoreType appStoreType;

    public AppStoreSection(AppStoreType appStoreType, String packageName, Drawable icon, String title) {
        super(icon, title, packageName, "bbappStore");
        this.appStoreType = appStoreType;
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
            ServiceLauncher.launchSection(activity, this);
        }
    }
}
