/*
 * Mutable, builder-style description of a single notification, filled in through chained setters
 * that each return this. NotifierImpl.showNotification reads the id, title and confirmation flag
 * to decide whether and how to post, then overrides the small icon. It then calls build, which
 * turns the stored fields into a Notification on the default channel. requiresConfirmation, title
 * and notificationId steer posting only and never reach the built notification.
 */
package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import app.device2.NotificationHelper;

public class NotificationSpec {
    private int notificationId;
    private String title;
    private String content;
    private PendingIntent contentIntent;
    private int smallIcon;
    private String ticker;
    /**
     * When true, showNotification skips posting while a notification with the same id is still
     * active.
     */
    private boolean requiresConfirmation;
    private String subtitle;
    private boolean ongoing;
    private boolean onlyAlertOnce;
    private Notification.Action action;

    public NotificationSpec() {
    }

    public NotificationSpec setNotificationId(int notificationId) {
        this.notificationId = notificationId;
        return this;
    }

    public NotificationSpec setRequiresConfirmation(boolean requiresConfirmation) {
        this.requiresConfirmation = requiresConfirmation;
        return this;
    }

    public NotificationSpec setTicker(String ticker) {
        this.ticker = ticker;
        return this;
    }

    public NotificationSpec setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Shown as the notification title. The title set by setTitle is the tag when posting, not
     * displayed text: callers cancel by that tag, or by id alone when none was set.
     */
    public NotificationSpec setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public NotificationSpec setContent(String content) {
        this.content = content;
        return this;
    }

    public NotificationSpec setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
        return this;
    }

    public NotificationSpec setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public NotificationSpec setOngoing2(boolean ongoing) {
        this.ongoing = ongoing;
        return this;
    }

    public NotificationSpec setOnlyAlertOnce2(boolean onlyAlertOnce) {
        this.onlyAlertOnce = onlyAlertOnce;
        return this;
    }

    public NotificationSpec setAction(Notification.Action action) {
        this.action = action;
        return this;
    }

    /**
     * Package-private, so only code in this package, such as NotifierImpl, builds the
     * notification. contentIntent and action are added only when non-null, and the small icon is
     * used as stored, which is the int default 0 until a caller sets one.
     */
    Notification build(Context context) {
        Notification.Builder notificationBuilder =
                NotificationHelper.createBuilder(context,
                        "UEM.NOTIFICATION.CHANNEL.ID.DEFAULT");
        // Content feeds both the collapsed text and the expanded big-text body. Auto-cancel is the
        // inverse of ongoing, so a persistent notification stays after a tap and any other is
        // removed.
        notificationBuilder
                .setTicker(this.ticker)
                .setContentTitle(this.subtitle)
                .setContentText(this.content)
                .setOngoing(this.ongoing)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(this.content))
                .setAutoCancel(!this.ongoing)
                .setOnlyAlertOnce(this.onlyAlertOnce);

        if (this.contentIntent != null) {
            notificationBuilder.setContentIntent(this.contentIntent);
        }
        if (this.action != null) {
            notificationBuilder.addAction(this.action);
        }

        notificationBuilder.setSmallIcon(this.smallIcon);

        return notificationBuilder.build();
    }

    public boolean isRequiresConfirmation() {
        return requiresConfirmation;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getContent() {
        return content;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public PendingIntent getContentIntent() {
        return contentIntent;

    }
}
