/*
 * Collects the SectionItems belonging to one package into three lists: regular, hidden and extra.
 * Each item is placed by addSection according to its type and enabled flag. Callers get read-only
 * views of the lists. A group's identity is its package name, and whether that package can be
 * launched is recorded once, when the group is created.
 */
package app.launcher.sections;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import launcherutil.PackageHelper;

public class SectionGroup {
    private ArrayList<SectionItem> sections = new ArrayList<>();
    private ArrayList<SectionItem> hiddenSections = new ArrayList<>();
    private ArrayList<SectionItem> extraSections = new ArrayList<>();
    protected Drawable icon;
    private String title;
    private String packageName;
    private boolean installed;

    public SectionGroup(Drawable drawable, String str, String str2) {
        this.icon = drawable;
        this.title = str;
        this.packageName = str2;
        // Evaluated only here, so the value does not follow later installs or removals of the
        // package.
        this.installed = PackageHelper.canLaunch(str2);
    }

    public boolean hasExtraSections() {
        ArrayList<SectionItem> arrayList = this.extraSections;
        return arrayList != null && arrayList.size() > 0;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * The view is backed by the live list, so items added later appear in it.
     */
    public List<SectionItem> getSections() {
        return Collections.unmodifiableList(this.sections);
    }

    public List<SectionItem> getExtraSections() {
        return Collections.unmodifiableList(this.extraSections);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SectionGroup)) {
            return false;
        }
        return this.packageName.equals(((SectionGroup) obj).packageName);
    }

    public int hashCode() {
        return this.packageName.hashCode();
    }

    public List<SectionItem> getHiddenSections() {
        return Collections.unmodifiableList(this.hiddenSections);
    }

    public String getPackageName() {
        return this.packageName;
    }

    public boolean isInstalled() {
        return this.installed;
    }

    /**
     * Only the regular and hidden lists count here, so a group holding only extra sections reports
     * false.
     */
    public boolean hasAnySections() {
        ArrayList<SectionItem> arrayList = this.sections;
        if (arrayList != null && arrayList.size() > 0) {
            return true;
        }
        ArrayList<SectionItem> arrayList2 = this.hiddenSections;
        return arrayList2 != null && arrayList2.size() > 0;
    }

    /**
     * Returns false and adds nothing only if an equal item, meaning same package and action, is
     * already in the regular list. The hidden and extra lists are not checked.
     */
    public boolean addSection(SectionItem sectionItem) {
        if (this.sections.contains(sectionItem)) {
            return false;
        }
        (sectionItem.getType() == 2 ? this.extraSections : sectionItem.isEnabled() ? this.hiddenSections : this.sections).add(sectionItem);
        return true;
    }

    public Drawable getIcon() {
        return this.icon;
    }
}
