/*
 * Builds a fixed platform notification that acts as a group header, with a constant type id and
 * unique id and a default title and text.
 */
package com.solmetro.gd.notifications.items;

public class GroupHeaderNotification extends PlatformNotification {
    static public final Integer  TYPE_ID = -1;
    static public final String   UNIQUE_ID = "CommonHeader";

    private static final String  DEFAULT_TITLE = "Apps requires actions to be done";
    private static final String  DEFAULT_TEXT = "Apps requires actions to be done";

    public GroupHeaderNotification() {
        super(TYPE_ID, UNIQUE_ID, DEFAULT_TITLE, DEFAULT_TEXT);
        setGroupHeader(true);
    }
}
