/*
 * Contract for user-facing feedback: toasts, posting and cancelling notifications by id or by tag
 * plus id, checking whether notifications or channels are enabled or an id is active, creating
 * channels, and sending broadcasts. NotifierImpl is the implementation shown, backed by
 * NotificationManager, the support library, toasts and BroadcastRegistrar.
 */
package notifications;

import android.app.PendingIntent;
import android.os.Bundle;

import com.garrobex.emalib.util.ErrorCode;

import java.util.List;

public interface Notifier {
    void showError(ErrorCode errorCode);

    void showLongToast(CharSequence message);

    void showUnmanageToast();

    void cancelNotification(int runningNotificationId);

    /**
     * In NotifierImpl a null installationId cancels by id alone, matching notifications posted
     * without a tag.
     */
    void cancelNotification(String installationId, int runningNotificationId);

    void postNotificationGroup(List<NotificationItem> notificationItems, String groupKey,
                               int detailInfoKey);

    boolean isNotificationActive(int notificationKey);

    boolean areNotificationsEnabled();

    boolean isNotificationsAllowed();

    void createNotificationChannels();

    void showNotification(NotificationSpec notification);

    void showProgressNotification(int notificationId, String taskName, int progress);

    void showHighPriorityNotification(int notificationId, String title, String text,
                                      int actionLabelKey, PendingIntent unmanageIntent);

    boolean isChannelBlocked(String action);

    boolean isChannelEnabled(String channelId);

    boolean sendBroadcast(String action, Bundle extras);

    void cancelAllNotifications();
}
