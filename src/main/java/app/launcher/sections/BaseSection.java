/*
 * Abstract launcher entry holding an icon, label, package name and action. Package name plus
 * action form both its identity and its string key. Subclasses choose a numeric section type and
 * decide what launching does.
 */
package app.launcher.sections;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import java.util.Locale;

public abstract class BaseSection {
    Drawable icon;
    String label;
    String packageName;
    String action;

    /**
     * The parameters are in the order icon, label, package name, action. Both the package name and
     * the action must be non-null for equals, hashCode and getKey to work.
     */
    public BaseSection(Drawable drawable, String str, String str2, String str3) {
        this.icon = drawable;
        this.label = str;
        this.packageName = str2;
        this.action = str3;
    }

    public String getLabel() {
        return this.label;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BaseSection)) {
            return false;
        }
        BaseSection baseSection = (BaseSection) obj;
        // The label and icon are ignored, so two sections with the same package and action are
        // equal.
        if (!this.action.equals(baseSection.action)) {
            return false;
        }
        return this.packageName.equals(baseSection.packageName);
    }

    public int hashCode() {
        // Uses the same two fields as equals, keeping equal sections in the same hash bucket.
        return (this.packageName.hashCode() * 31) + this.action.hashCode();
    }

    public String getKey() {
        // For package "com.x" and action "open", the key is "com.x.open".
        return String.format(Locale.US, "%s.%s", this.packageName, this.action);
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public String getAction() {
        return this.action;
    }

    public abstract int getSectionType();

    public abstract void launch(Activity activity);
}
