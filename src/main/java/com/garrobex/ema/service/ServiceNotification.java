/*
 * Posts one app notification under a fixed id, with text from a string resource and a tap action
 * that opens SplashScreenActivity. It also reports whether a notification with that id is
 * currently active. show and isShowing share only the context and id given to the constructor.
 */
package com.garrobex.ema.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import app.device2.NotificationHelper;
import app.device2.Utils;

import com.garrobex.ema.ui.SplashScreenActivity;
import com.brarovia.mobilefusion.client.R;

class ServiceNotification {

    private final Context context;
    private final int notificationId;

    ServiceNotification( final Context context, final int notificationId ) {
        this.context = context;
        this.notificationId = notificationId;
    }

    /**
     * Post notification to the notification bar.
     *
     * @param resId the resource id for the notification text
     */
    void show( final int resId ) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        if( notificationManager != null ) {
            // Posting with the same id replaces any notification already shown under it, so
            // repeated calls update the text rather than adding new entries.
            notificationManager.notify( notificationId, buildNotification( resId ) );
        }
    }

    /**
     * Determines whether the notification is currently being shown.
     *
     * @return true if the notification is currently being shown
     */
    boolean isShowing() {
        // getActiveNotifications lists only this app's notifications, so only the id needs to
        // match.
        final StatusBarNotification[] notifications = ((NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE )).getActiveNotifications();
        for( StatusBarNotification notification : notifications ) {
            if( notification.getId() == notificationId ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Build the notification drawer entry
     */
    Notification buildNotification( int message ) {
        final Intent contentIntent = new Intent( context, SplashScreenActivity.class ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        // Request code 0 with FLAG_IMMUTABLE gives one unchangeable PendingIntent for every
        // notification built here. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
        // non-activity context.
        final PendingIntent startActivityPendingIntent = PendingIntent.getActivity( context, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE );
        return Utils.buildWithIcon( NotificationHelper.createBuilder( context, "UEM.NOTIFICATION.CHANNEL.ID.LOW" ).setContentTitle( context.getString( message ) ).setContentIntent( startActivityPendingIntent ), R.drawable.icon_notification );
    }
}
