package model;

import java.util.List;

/**
 * One entry of the launcher ordering: an application (by app id) or a named group of entries.
 */
public class AppEntry {

    public enum EntryType {Application, Group}

    public final EntryType type;
    public final String name;
    public final Boolean isSection;
    public final String appId;
    public final List<AppEntry> children;
    public final boolean favorite;

    public AppEntry(EntryType type, String name, Boolean isSection, String appId, List<AppEntry> children) {
        this(type, name, isSection, appId, children, false);
    }

    public AppEntry(EntryType type, String name, Boolean isSection, String appId, List<AppEntry> children, boolean favorite) {
        this.type = type;
        this.name = name;
        this.isSection = isSection;
        this.appId = appId;
        this.children = children;
        this.favorite = favorite;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || AppEntry.class != o.getClass()) return false;
        AppEntry entry = (AppEntry) o;
        return type == entry.type && favorite == entry.favorite
                && (name != null ? name.equals(entry.name) : entry.name == null)
                && (isSection != null ? isSection.equals(entry.isSection) : entry.isSection == null)
                && (appId != null ? appId.equals(entry.appId) : entry.appId == null)
                && (children != null ? children.equals(entry.children) : entry.children == null);
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (appId != null ? appId.hashCode() : 0);
        result = 31 * result + (children != null ? children.hashCode() : 0);
        return result;
    }
}
