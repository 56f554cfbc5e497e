/*
 * Implements Notifier on top of the Android notification APIs, toasts and BroadcastRegistrar,
 * using the constructor's context and ResourceProvider for every system service and string lookup.
 * Notifications are posted by id, or by tag plus id when a NotificationSpec has a title, so cancel
 * calls must repeat the same tag-or-no-tag choice. Grouped posts build one notification per item,
 * keyed by its flags, and add an id-0 summary once there are two or more. Query methods read live
 * state from NotificationManager on each call and cache nothing.
 */
package notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import broadcast.BroadcastRegistrar;
import app.config.ResourceProvider;
import app.device2.NotificationHelper;
import app.device2.Utils;

import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mobilefusion.client.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class NotifierImpl implements Notifier {
    private final Context context;
    private final ResourceProvider resourceProvider;

    public NotifierImpl(final Context context, ResourceProvider resourceProvider) {
        this.context = context;
        this.resourceProvider = resourceProvider;
    }

    @Override
    public void showError(final ErrorCode errorCode) {
        // The message is resolved on the calling thread. The toast itself is posted to the main
        // looper, so showError may be called from a background thread.
        final String message = errorCode.getErrorMessage(context.getResources());
        new Handler(Looper.getMainLooper()).post(() -> NotifierImpl.this.showToast(message));
    }

    private void showToast(final String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showLongToast(CharSequence message) {
        Utils.showToast(context, message, Toast.LENGTH_LONG);
    }

    @SuppressLint("InflateParams")
    @Override
    public void showUnmanageToast() {
        // Below API 30 the toast shows the unmanage_toast layout, inflated without a parent view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View unmanageToastView = inflater.inflate(R.layout.unmanage_toast, null);

            Utils.showViewToast(context, unmanageToastView);
        } else {
            // From API 30 on, title and text are shown together as one text toast
            String  unmanageToastMessage = context.getString(R.string.unmanage_toast_title)
                    + "\n" + context.getString(R.string.unmanage_toast_text);

            Utils.showToast(context, unmanageToastMessage, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void cancelNotification(final int id) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    @Override
    public void cancelNotification(final String id, final int key) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null tag cancels by id alone, which matches notifications that showNotification posted
        // without a tag. A non-null tag must equal the one used when posting.
        if (id == null) {
            manager.cancel(key);
        } else {
            manager.cancel(id, key);
        }
    }

    @Override
    public void cancelAllNotifications() {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    public boolean isChannelBlocked(final String action) {
        Intent intent = new Intent(action);
        return BroadcastRegistrar.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public boolean isChannelEnabled(final String channelId) {
        NotificationChannel channel =
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotificationChannel(channelId);

        // A missing channel counts as disabled, as does one whose importance is NONE.
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    @Override
    public boolean isNotificationActive(int notificationKey) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications lists only this app's notifications. Matching is by id alone, so
        // tagged and untagged notifications with the same id both count.
        for (StatusBarNotification statusBarNotification :
                notificationManager.getActiveNotifications()) {
            if (statusBarNotification.getId() == notificationKey) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean areNotificationsEnabled() {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channels = manager.getNotificationChannels();
        boolean allNotificationsEnabled = false;
        // A null or empty channel list yields false. Otherwise the result is true only if no
        // channel has importance NONE; for example, three channels with one set to NONE give
        // false.
        if (channels != null && channels.size() > 0) {
            allNotificationsEnabled = true;
            for (NotificationChannel channel : channels) {
                allNotificationsEnabled &=
                        channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }
        }

        return allNotificationsEnabled;
    }

    @Override
    public void createNotificationChannels() {
        // Channel names are resolved from resources here and passed to NotificationHelper in the
        // order high priority, general, max priority.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper.createChannels(notificationManager,
                resourceProvider.getString(R.string.notification_channel_name_high_priority),
                resourceProvider.getString(R.string.notification_channel_name_general),
                resourceProvider.getString(R.string.notification_channel_name_max_priority));
    }

    @Override
    public void showHighPriorityNotification(final int notificationId, final String title,
                                             final String text, final int actionLabelKey,
                                             final PendingIntent unmanageIntent) {
        // Posted on the high channel, marked ongoing, with the alarm category. The same
        // unmanageIntent serves as the tap target and as the single action button, whose label is
        // resolved from actionLabelKey.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "UEM.NOTIFICATION.CHANNEL.ID.HIGH")
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setPriority(4)
                        .setDefaults(-1)
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setOngoing(true)
                        .setContentIntent(unmanageIntent)
                        .addAction(R.drawable.icon_notification,
                                resourceProvider.getString(actionLabelKey), unmanageIntent)
                        .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public boolean isNotificationsAllowed() {
        // Unlike areNotificationsEnabled, which inspects each channel, this asks the support
        // library whether the app's notifications are enabled as a whole.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        return notificationManagerCompat.areNotificationsEnabled();
    }

    @Override
    public void showProgressNotification(int notificationId, String taskName, int progress) {
        // The title is the localized downloading string, a space and the task name. Progress is
        // drawn against a maximum of 100, so 40 fills 40 percent, and onlyAlertOnce keeps repeated
        // updates under the same id silent.
        String taskProgressTitle = resourceProvider.getString(R.string.downloading) + " " + taskName;
        Notification.Builder notificationBuilder =
                NotificationHelper.createBuilder(context,
                        "UEM.NOTIFICATION.CHANNEL.ID.DEFAULT");
        notificationBuilder
                .setContentTitle(taskProgressTitle)
                .setSmallIcon(R.drawable.icon_notification)
                .setProgress(100, progress, false)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void showNotification(NotificationSpec notification) {
        // A spec needing confirmation is not reposted while one with its id is still shown, so the
        // user is not alerted again and the pending notification is not replaced.
        if (notification.isRequiresConfirmation() &&
                isNotificationActive(notification.getNotificationId())) {
            return;
        }

        // Always overrides any icon the caller set, and writes it into the caller's spec object.
        notification.setSmallIcon(R.drawable.icon_notification);
        Notification drawableNotification = notification.build(context);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title serves as the notification tag. An empty one posts by id alone, so
        // cancelling needs the same tag or none.
        if (StringUtils.isEmpty(notification.getTitle())) {
            notificationManager.notify(notification.getNotificationId(), drawableNotification);
        } else {
            notificationManager.notify(notification.getTitle(),
                    notification.getNotificationId(), drawableNotification);
        }
    }

    @Override
    public void postNotificationGroup(List<NotificationItem> notificationItems, String groupKey,
                          int detailInfoKey) {
        // Insertion-ordered map keyed by each item's flags, which act as notification ids. A later
        // item with the same flags replaces the earlier one's notification but keeps its position.
        Map<Integer, Notification> notifications = new LinkedHashMap<>();

        for (NotificationItem notificationItem : notificationItems) {
            notifications.put(notificationItem.getFlags(), buildGroupedNotification(notificationItem, groupKey));
        }

        // A summary is added only for two or more distinct ids; a single item is posted alone. The
        // summary takes id 0, so it replaces any item whose flags are 0.
        if (notifications.size() > 1) {
            Notification.Builder summaryBuilder = NotificationHelper.createBuilder(context,
                    "UEM.NOTIFICATION.CHANNEL.ID.DEFAULT")
                    .setStyle(new Notification.InboxStyle()
                            .setSummaryText(resourceProvider.getString(detailInfoKey)))
                    .setGroup(groupKey)
                    .setGroupSummary(true);

            notifications.put(0, Utils.buildWithIcon(summaryBuilder, R.drawable.icon_notification));
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Posts in map order, with the summary after the items unless id 0 was already present.
        // Every notification, summary included, carries groupKey, so the system bundles them.
        for (Integer id : notifications.keySet()) {
            notificationManagerCompat.notify(id, notifications.get(id));
        }
    }

    /**
     * Resolves the item's ticker and message resource ids through ResourceProvider. It builds an
     * auto-cancelling notification in groupKey's group on the default channel, with the message as
     * both text and big text.
     */
    private Notification buildGroupedNotification(NotificationItem notificationItem,
                                                  String groupKey) {
        String ticker = resourceProvider.getString(notificationItem.getTickerResId());
        String message = resourceProvider.getString(notificationItem.getMessageResId());
        PendingIntent pendingIntent = notificationItem.getPendingIntent();

        Notification.Builder builder = NotificationHelper.createBuilder(context,
                "UEM.NOTIFICATION.CHANNEL.ID.DEFAULT")
                .setTicker(ticker)
                .setContentTitle(notificationItem.getTitle())
                .setContentIntent(pendingIntent)
                .setGroup(groupKey)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(message))
                .setAutoCancel(true);

        return Utils.buildWithIcon(builder, R.drawable.icon_notification);
    }

    @Override
    public boolean sendBroadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        // Extras are copied into the intent only when given. The result is whatever
        // BroadcastRegistrar.sendBroadcast returns.
        if (extras != null) {
            intent.putExtras(extras);
        }
        return BroadcastRegistrar.getInstance(context).sendBroadcast(intent);
    }
}
