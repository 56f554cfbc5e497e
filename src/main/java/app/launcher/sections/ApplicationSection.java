/*
 * Wraps a SectionGroup as a launcher entry of section type 0 that opens the group's whole app. Its
 * key is the package name alone. On a successful launch it starts the package's launch intent with
 * a fade and finishes the calling activity.
 */
package app.launcher.sections;

import android.app.Activity;
import android.content.Intent;

import launcherutil.GdLogger;

public class ApplicationSection extends BaseSection {
    public ApplicationSection(SectionGroup sectionGroup) {
        // The action is passed as an empty string, so BaseSection's equality and hash depend only
        // on the package name.
        super(sectionGroup.getIcon(), sectionGroup.getTitle(), sectionGroup.getPackageName(), "");
    }

    public int getSectionType() {
        return 0;
    }

    public String getKey() {
        return getPackageName();
    }

    public void launch(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            GdLogger.logWarning(ApplicationSection.class, "Failed to launch application. Launching context is not valid or other action is already initiated");
            return;
        }
        // This is null when the package is not installed or has no launcher activity, which the
        // next check handles.
        Intent launchIntentForPackage = activity.getPackageManager().getLaunchIntentForPackage(this.packageName);
        if (launchIntentForPackage == null) {
            GdLogger.logWarning(ApplicationSection.class, "Failed to launch application. Couldn't get launch intent for package: " + this.packageName);
            return;
        }
        GdLogger.logWarning(ApplicationSection.class, "Launching application " + this.packageName);
        activity.startActivity(launchIntentForPackage);
        // The transition has to follow startActivity. Finishing the activity makes any later
        // launch through it hit the isFinishing guard.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();
    }
}
