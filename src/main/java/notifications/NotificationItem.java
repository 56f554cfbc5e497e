/*
 * Immutable value holding the data for one notification in a group: ticker and message as resource
 * ids, a literal title, a tap intent, and flags that NotifierImpl.postNotificationGroup uses as
 * the notification id.
 */
package notifications;

import android.app.PendingIntent;

public class NotificationItem {
    private final int tickerResId;
    private final int flags;
    private final String title;
    private final int iconResId;
    private final PendingIntent pendingIntent;

    public NotificationItem(int tickerResId, String title, int messageResId, PendingIntent pendingIntent, int flags) {
        this.tickerResId = tickerResId;
        this.title = title;
        // Stored under iconResId but only returned by getMessageResId, whose value is resolved as
        // the message text.
        this.iconResId = messageResId;
        this.pendingIntent = pendingIntent;
        this.flags = flags;
    }

    public int getTickerResId() {
        return tickerResId;
    }

    public int getFlags() {
        return flags;
    }

    public String getTitle() {
        return title;
    }

    public int getMessageResId() {
        return iconResId;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
