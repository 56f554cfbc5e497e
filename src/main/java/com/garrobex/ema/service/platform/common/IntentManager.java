/*
 * Starts activities, services, broadcasts, alarms and pending intents from one Context, and
 * decides whether an activity may start now or must wait. The instance registers itself with the
 * process lifecycle, so process ON_START and ON_STOP events set and clear a foreground flag. While
 * that flag is false and a request is not urgent, activity intents go into a queue that is created
 * on first use. When the process comes back to the foreground, or setForeground(true) is called,
 * the queued intents start in insertion order and the queue is emptied. The methods that read or
 * change the queue are synchronized on the instance.
 */
package com.garrobex.ema.service.platform.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.config.ActivationException;
import app.config.ActivityLauncher;
import logging.ReportLogger;

import java.util.ArrayList;
import java.util.List;

public class IntentManager implements ActivityLauncher, LifecycleObserver {

    /**
     * Stays null until the first deferral. Each stored intent already carries
     * FLAG_ACTIVITY_NEW_TASK, so onApplicationStart can start it as it is.
     */
    private List<Intent> deferredIntents;

    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Starts false, so launches before the first process ON_START are deferred unless one of the
     * other conditions in isForeground holds.
     */
    private boolean inForeground = false;
    private Context context;
    private DevicePolicyManager devicePolicyManager;

    public IntentManager(Context context) {
        this.context = context;
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The observer is tied to the whole process, not to one activity, so the flag only changes
        // when the app as a whole becomes visible or hidden.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Called only from synchronized methods, so the lazy creation and the add both run under the
     * instance lock.
     */
    private void addDeferredIntent(Intent intent) {
        if (deferredIntents == null) {
            deferredIntents = new ArrayList<>();
        }

        deferredIntents.add(intent);
    }

    @Override
    public void cancelAlarm(PendingIntent pi) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    @Override
    public synchronized void startActivityInteractive(Intent intent) throws ActivationException {
        // NEW_TASK is required because the context may not be an Activity, and starting an
        // activity from a non-Activity context needs it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike startOrDeferActivity, this never queues the intent. With no app task on screen it fails
        // at once.
        if (!hasActiveTask()) {
            throw new ActivationException("UI was closed by the user, activation can't be continued without user interaction", null);
        }
        context.startActivity(intent);
    }

    @Override
    public void scheduleAlarm(long timeMillis, PendingIntent alarmIntent) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP means timeMillis is measured on the since-boot clock, not wall
        // time, and setAndAllowWhileIdle lets the alarm fire during Doze.
        alarmMgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeMillis, alarmIntent);
    }

    @Override
    public boolean isForeground() {
        // True if any of the three conditions holds. For example, on an Android 9 device every
        // launch starts at once and nothing is ever deferred.
        return (inForeground
                || devicePolicyManager.isDeviceOwnerApp("com.brarovia.mobilefusion.client")
                || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
    }

    public void stopService(Class<? extends Service> serviceClass) {
        Intent serviceActivityIntent = new Intent(context, serviceClass);
        context.stopService(serviceActivityIntent);
    }

    @Override
    public synchronized boolean startOrDeferActivity(Intent intent, boolean isUrgent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean result = true;
        if (isUrgent || isForeground()) {
            context.startActivity(intent);
        } else {
            addDeferredIntent(intent);
            result = false;
        }
        return result;
    }

    @Override
    public synchronized void launchActivityWithFlags(Class<? extends Activity> activityClass, int flags, Bundle args, boolean isUrgent) {
        Intent intent = new Intent(context, activityClass);
        // setFlags replaces any existing flags with NEW_TASK, and addFlags then ORs in the
        // caller's flags, so a caller cannot drop NEW_TASK. Passing CLEAR_TOP yields
        // NEW_TASK|CLEAR_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(flags);

        if (null != args) {
            intent.putExtras(args);
        }
        if (isUrgent || isForeground()) {
            logger.log(ReportLogger.INFO, this.getClass(), "Starting activity");
            context.startActivity(intent);
        } else {
            logger.log(ReportLogger.INFO, this.getClass(), "Not in foreground. Saving activitiy");
            addDeferredIntent(intent);
        }
    }

    @Override
    public PendingIntent createServicePendingIntent(int requestCode, Intent intent, int flags) {
        int pendingIntentFlags = flags;
        // From Android 12 a PendingIntent must declare its mutability. Service pending intents are
        // made mutable here, while the broadcast and activity variants add FLAG_IMMUTABLE. Older
        // versions receive the caller's flags unchanged.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags = flags | PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getService(context, requestCode, intent, pendingIntentFlags);
    }

    @Override
    public Intent createIntent(Class<?> intentClass) {
        return new Intent(context, intentClass);
    }

    @Override
    public void sendPendingIntentResponse(PendingIntent pendingIntent, int requestCode, Intent resultIntent) {
        try {
            // The result intent is merged into the pending one when it is sent. A cancelled target
            // is logged and swallowed, never rethrown.
            pendingIntent.send(context, requestCode, resultIntent);
        } catch (PendingIntent.CanceledException e) {
            logger.log(ReportLogger.ERROR, this.getClass(), "An error occured while sending response.", e);
        }
    }

    @Override
    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }

    @Override
    public PendingIntent createBroadcastPendingIntent(int requestCode, Intent intent, int flags) {
        int pendingIntentFlags = flags;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags = flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, pendingIntentFlags);
    }

    @Override
    public synchronized void launchActivity(Class<? extends Activity> activityClass, boolean clearTop, Bundle args, boolean isUrgent) {
        // Same defer rule as launchActivityWithFlags, but NEW_TASK is added rather than set,
        // CLEAR_TOP is optional, and the caller does not learn whether the launch was deferred.
        Intent intent = new Intent(context, activityClass);

        if (null != args) {
            intent.putExtras(args);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        if (isUrgent || isForeground()) {
            logger.log(ReportLogger.INFO, this.getClass(), "Starting activity");
            context.startActivity(intent);
        } else {
            logger.log(ReportLogger.INFO, this.getClass(), "Not in foreground. Saving activity");
            addDeferredIntent(intent);
        }
    }

    @Override
    public synchronized boolean hasActiveTask() {
        // Defaults to true and is checked only off device-owner mode on Android 10 and up, the
        // same exemptions that isForeground grants.
        boolean result = true;
        if (!devicePolicyManager.isDeviceOwnerApp("com.brarovia.mobilefusion.client")
                && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Without an app task there is no UI to start the activity on.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // True only when the system reports at least one task belonging to this app.
            result = am.getAppTasks() != null && am.getAppTasks().size() != 0;

        }
        return result;
    }

    @Override
    public void sendPendingIntent(PendingIntent pendingIntent) {
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // The exception detail is not logged, only a warning line.
            logger.log(ReportLogger.WARNING, this.getClass(), "Cannot send intent");
        }
    }

    @Override
    public PendingIntent createActivityPendingIntent(int id, Intent intent, int flags) {
        int pendingIntentFlags = flags;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags = flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, id, intent, pendingIntentFlags);
    }

    /** Going to the foreground replays the deferred intents, as the process ON_START does. */
    @Override
    public void setForeground(boolean foregroundState) {
        // Passing false only clears the flag. Queued intents are kept until the next start.
        if (foregroundState) {
            onApplicationStart();
        } else {
            onApplicationStop();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public synchronized void onApplicationStart() {
        // The flag is set before the replay, so launches that follow treat the app as foreground.
        // After the loop the queue is cleared, but the list object is kept for reuse.
        inForeground = true;
        if (null != deferredIntents) {
            for (Intent intent : deferredIntents) {
                context.startActivity(intent);
            }

            deferredIntents.clear();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public synchronized void onApplicationStop() {
        // Clears only the flag. Non-urgent launches from now on are queued.
        inForeground = false;
    }
}
