package com.solmetro.gd.notifications.items;

/**
 * A notification the GD runtime shows for the platform: its type, an id unique among
 * notifications of that type, title and text, and whether it heads a group of notifications.
 */
public class PlatformNotification {

    private final Integer typeId;
    private final String uniqueId;
    private final String title;
    private final String text;
    private boolean groupHeader;

    public PlatformNotification(Integer typeId, String uniqueId, String title, String text) {
        this.typeId = typeId;
        this.uniqueId = uniqueId;
        this.title = title;
        this.text = text;
    }

    public void setGroupHeader(boolean groupHeader) {
        this.groupHeader = groupHeader;
    }

    @Override
    public String toString() {
        return "[type=" + typeId + ", id=" + uniqueId + ", title=" + title + ", text=" + text + ", groupHeader=" + groupHeader + "]";
    }
}
