/*
 * Android service that hands the MDM provider binder to consumers. When a notification id has been
 * configured through the provider control singleton, it runs in the foreground.
 */
package com.solmetro.gt.MDMProvider;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solmetro.gt.ndkproxy.util.GTLog;

public class MDMProvider extends Service
{
    /**
     * A single binder per service instance is returned to every bind.
     */
    private final MDMProviderService.Stub mBinder = new MDMProviderStub();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onCreate()
    {
        GTLog.DBGPRINTF(16, "MDMProvider::onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        GTLog.DBGPRINTF(16, "MDMProvider::onStartCommand:"
                + "notificationID=" + MDMProviderControl.getInstance().getNotificationID());

        final int notificationId = MDMProviderControl.getInstance().getNotificationID();

        // -1 means no notification was configured, so the service is started without foreground
        // promotion.
        if (notificationId != -1)
        {
            Notification arrivalNotification = MDMProviderControl.getInstance().getNotification();
            startForeground(notificationId, arrivalNotification);
        }
        // Sticky, so the system recreates the service after killing it.
        return START_STICKY;
    }
}
