/*
 * Turns a parsed SectionItem into a launcher entry whose type depends on the item's enabled flag.
 * Launching hands the section to PlayStoreOpener.
 */
package app.launcher.sections;

import android.app.Activity;

import launcherutil.GdLogger;
import launcherutil.PlayStoreOpener;

public class LaunchableSection extends BaseSection {
    private final int sectionType;

    public LaunchableSection(SectionItem sectionItem) {
        super(sectionItem.getIcon(), sectionItem.getTitle(), sectionItem.getPackageName(), sectionItem.getAction());
        // An enabled item gives type 3 and any other item gives type 1, for example enabled=false
        // gives 1. The type is fixed at construction.
        this.sectionType = sectionItem.isEnabled() ? 3 : 1;
    }

    @Override // app.launcher.sections.BaseSection
    public int getSectionType() {
        return this.sectionType;
    }

    public void launch(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            GdLogger.logWarning(ApplicationSection.class, "Failed to launch section. Launching context is not valid or other section is already initiated");
        } else {
            // Reached only with a live, non-finishing activity, and passes this section along for
            // PlayStoreOpener.openStoreFallback to act on.
            PlayStoreOpener.openStoreFallback(activity, this);
        }
    }
}
