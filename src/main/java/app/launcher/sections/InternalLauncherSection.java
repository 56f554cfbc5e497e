/*
 * Section of type 6 bound to a fixed internal package name and a caller-supplied action. Calling
 * launch on it has no effect.
 */
package app.launcher.sections;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public class InternalLauncherSection extends BaseSection {
    public InternalLauncherSection(Drawable drawable, String str, String str2) {
        super(drawable, str, "com.solmetro.launcher.internal", str2);
    }

    @Override // app.launcher.sections.BaseSection
    public int getSectionType() {
        return 6;
    }

    @Override // app.launcher.sections.BaseSection
    public void launch(Activity activity) {
    }
}
