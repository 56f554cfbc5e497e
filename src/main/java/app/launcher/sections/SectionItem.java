/*
 * Holds one section entry read from a package's section configuration: title, icon, package,
 * action, numeric type and enabled flag. Its identity is package plus action only, which is what
 * SectionGroup relies on to reject duplicates.
 */
package app.launcher.sections;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class SectionItem {
    private String title;
    private Drawable icon;
    private String packageName;
    private String action;
    private int type;
    private boolean enabled;

    public SectionItem(String str, Drawable drawable, String str2, String str3, int i, boolean z) {
        this.title = str;
        this.icon = drawable;
        this.packageName = str2;
        this.action = str3;
        this.type = i;
        this.enabled = z;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getType() {
        return this.type;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Title, icon, type and enabled flag are ignored, so two items that differ only in type count
     * as equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SectionItem)) {
            return false;
        }
        SectionItem sectionItem = (SectionItem) obj;
        if (!this.action.equals(sectionItem.action)) {
            return false;
        }
        return this.packageName.equals(sectionItem.packageName);
    }

    public int hashCode() {
        return (this.packageName.hashCode() * 31) + this.action.hashCode();
    }

    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Produces the same "package.action" form as BaseSection.getKey.
     */
    public String getKey() {
        return this.packageName + "." + this.action;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public String getAction() {
        return this.action;
    }

    /**
     * For package "p", action "a" and type 3 this gives p|action:"a"|type="3". An empty or null
     * action leaves out the action part.
     */
    public String toString() {
        String str = this.packageName;
        if (!TextUtils.isEmpty(this.action)) {
            str = str + "|action:\"" + this.action + "\"";
        }
        return str + "|type=\"" + this.type + "\"";
    }
}
