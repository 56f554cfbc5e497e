/*
 * Manages three notification channels, whose ids end in DEFAULT, LOW and HIGH, through Android's
 * channel API. createChannels creates only the channels that are missing, each with its own
 * importance. updateChannelNames renames only channels that already exist, and hasChannels reports
 * whether all three are present. createBuilder returns a Notification.Builder bound to a channel
 * id. The NotificationChannel class, getNotificationChannel and the channel-id Builder constructor
 * all need API level 26 or later.
 */
package app.device2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

public class NotificationHelper {
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    private static void createChannel(NotificationManager notificationManager, String channelId, String name, int importance) {
        NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
        // Every channel gets lights, a blue light color and vibration with an empty pattern,
        // except the one with importance 2, which createChannels uses for the LOW id.
        if (importance != 2) {
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[0]);
        }
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static void createChannels(NotificationManager notificationManager, String defaultName, String lowName, String highName) {
        if (notificationManager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.DEFAULT") == null) {
            // A channel that already exists is skipped entirely, so new names passed here do not
            // reach it; updateChannelNames is the path for renaming.
            createChannel(notificationManager, "UEM.NOTIFICATION.CHANNEL.ID.DEFAULT", defaultName, 3);
        }
        if (notificationManager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.LOW") == null) {
            createChannel(notificationManager, "UEM.NOTIFICATION.CHANNEL.ID.LOW", lowName, 2);
        }
        if (notificationManager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.HIGH") == null) {
            createChannel(notificationManager, "UEM.NOTIFICATION.CHANNEL.ID.HIGH", highName, 4);
        }
    }

    public static boolean hasChannels(NotificationManager notificationManager) {
        NotificationChannel defaultChannel = notificationManager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.DEFAULT");
        NotificationChannel lowChannel = notificationManager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.LOW");
        NotificationChannel highChannel = notificationManager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.HIGH");
        // True only when all three lookups succeed; a single missing channel makes it false.
        return defaultChannel != null && lowChannel != null && highChannel != null;
    }

    public static void updateChannelNames(NotificationManager notificationManager, String defaultName, String lowName, String highName) {
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.DEFAULT");
        if (notificationChannel != null) {
            notificationChannel.setName(defaultName);
            // Submitting an existing channel again is how its name gets updated. Re-creating it
            // does not change the importance or the light and vibration settings fixed at
            // creation.
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationChannel lowChannel = notificationManager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.LOW");
        if (lowChannel != null) {
            lowChannel.setName(lowName);
            notificationManager.createNotificationChannel(lowChannel);
        }
        NotificationChannel highChannel = notificationManager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.HIGH");
        if (highChannel != null) {
            highChannel.setName(highName);
            notificationManager.createNotificationChannel(highChannel);
        }
    }
}
