/*
 * Declares how the app starts activities, either at once or deferred until it is in the
 * foreground. It also covers creating, sending and cancelling PendingIntents, scheduling alarms
 * and sending broadcasts. Implementations decide what foreground means through isForeground and
 * setForeground.
 */
package app.config;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

public interface ActivityLauncher {

    void startActivityInteractive(Intent intent) throws ActivationException;

    boolean hasActiveTask();

    boolean isForeground();

    Intent createIntent(Class<?> cls);

    /**
     * The last parameter lets a caller start the activity regardless of foreground state;
     * ActivityLauncherImpl treats it as a forced start.
     */
    void launchActivity(Class<? extends Activity> activity, boolean clearTop, Bundle extras, boolean isForeground);

    void launchActivityWithFlags(Class<? extends Activity> activity, int extraFlags, Bundle extras,
                                 boolean isForeground);

    boolean startOrDeferActivity(Intent intent, boolean importantActivity);

    void cancelAlarm(PendingIntent pendingIntent);

    void scheduleAlarm(long triggerAtMillis, PendingIntent pendingIntent);

    void sendBroadcast(Intent intent);

    void setForeground(boolean foregroundState);

    PendingIntent createServicePendingIntent(int requestCode, Intent intent, int flags);

    PendingIntent createActivityPendingIntent(int requestCode, Intent intent, int flags);

    PendingIntent createBroadcastPendingIntent(int requestCode, Intent intent, int flags);

    void sendPendingIntentResponse(PendingIntent pendingIntent, int resultCode, Intent intent);

    void sendPendingIntent(PendingIntent pendingIntent);
}
