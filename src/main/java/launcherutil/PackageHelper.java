package launcherutil;

import com.solmetro.launcher.LauncherConfig;

/**
 * Package queries made with the context the launcher was initialized with.
 */
public class PackageHelper {

    /**
     * True when the package is installed and has a launcher activity to start.
     */
    public static boolean canLaunch(String packageName) {
        return LauncherConfig.getInstance().getContext().getPackageManager()
                .getLaunchIntentForPackage(packageName) != null;
    }
}
