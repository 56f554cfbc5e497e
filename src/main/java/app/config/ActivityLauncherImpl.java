/*
 * Starts activities for the app either at once or by queueing their intents until
 * setForeground(true) replays them. An intent is queued when the app is neither marked foreground
 * nor STARTED per the process lifecycle. The foreground flag and the lazily created queue are the
 * shared state, and every method that touches the queue is synchronized on this instance. Being
 * device owner under a fixed package name counts as both foreground and having an active task. The
 * remaining methods wrap PendingIntent creation and sending, AlarmManager and broadcasts around
 * the one stored context.
 */
package app.config;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.ArrayList;
import java.util.List;

import logging.ReportLogger;

public class ActivityLauncherImpl implements ActivityLauncher {
    private final ReportLogger logger = ReportLogger.getInstance();

    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    /**
     * Null until the first deferral. It holds intents in the order they were deferred, each
     * already carrying FLAG_ACTIVITY_NEW_TASK, until setForeground(true) starts and clears them.
     */
    private List<Intent> deferredIntents;
    /**
     * Changed only through setForeground; isForeground also reports true in the device owner case
     * without touching this field.
     */
    private boolean foreground = false;

    public ActivityLauncherImpl(Context context) {
        this.context = context;
        this.devicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Called only from synchronized methods, so the lazy creation and the add cannot interleave
     * with the replay in setForeground.
     */
    private void deferIntent(Intent intent) {
        if(deferredIntents == null) {
            deferredIntents = new ArrayList<>();
        }

        deferredIntents.add(intent);
    }

    @Override
    public PendingIntent createServicePendingIntent(int requestCode, Intent intent, int flags) {
        int mutableFlags = flags;
        // From Android S on, every PendingIntent must state its mutability; below S the caller's
        // flags pass through unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Service PendingIntents are made mutable, which lets a sender fill in the intent when
            // sending it.
            mutableFlags |= PendingIntent.FLAG_MUTABLE;
        }

        return PendingIntent.getService(context, requestCode, intent, mutableFlags);
    }

    @Override
    public void sendPendingIntent(PendingIntent pendingIntent) {
        try {
            // A canceled PendingIntent is logged as a warning and otherwise ignored, so callers
            // get no signal that nothing was sent.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            logger.log(ReportLogger.warningLevel, ActivityLauncherImpl.class, "Cannot send intent");
        }
    }

    @Override
    public Intent createIntent(Class<?> cls) {
        return new Intent(context, cls);
    }

    @Override
    public synchronized void startActivityInteractive(final Intent intent) throws ActivationException {
        // The flag is added to the caller's intent before the check, so it stays even when the
        // method throws. NEW_TASK is needed to start an activity from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // With no app task, and not device owner (see hasActiveTask), the start is refused with
        // ActivationException rather than deferred.
        if (!hasActiveTask()) {
            throw new ActivationException("UI was closed by the user, activation can't be continued " +
                    "without user interaction", null);
        }
        this.context.startActivity(intent);
    }

    @Override
    public synchronized boolean startOrDeferActivity(Intent intent, boolean importantActivity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The intent is deferred only when all three hold: it is not important, isForeground is
        // false, and the process lifecycle is below STARTED. An important activity always starts
        // now.
        if (!importantActivity &&
                !this.isForeground() &&
                !ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            // the lifecycle state is checked a second time before deferring
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                // Reached only if the process lifecycle reached STARTED between the two reads.
                logger.log(ReportLogger.infoLevel, ActivityLauncherImpl.class, "Starting activity based on lifecycle check");
                this.context.startActivity(intent);
                return true;
            }
            logger.log(ReportLogger.infoLevel, ActivityLauncherImpl.class, "Not in foreground. Saving activity - 3");
            deferIntent(intent);
            // false tells the caller the activity is not shown yet; it will start on the next
            // setForeground(true).
            return false;
        }
        this.context.startActivity(intent);
        return true;
    }

    @Override
    public PendingIntent createBroadcastPendingIntent(int requestCode, Intent intent, int flags) {
        int immutableFlags = flags;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Broadcast and activity PendingIntents are made immutable on Android S and later;
            // older versions get the caller's flags as given.
            immutableFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getBroadcast(context, requestCode, intent, immutableFlags);
    }

    @Override
    public synchronized void launchActivity(final Class<? extends Activity> activity, final boolean clearTop,
                                            final Bundle extras, final boolean forced) {
        Context currentContext = context;
        final Intent activityStartIntent = new Intent(currentContext, activity);
        if (extras != null) {
            activityStartIntent.putExtras(extras);
        }
        activityStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (clearTop) {
            // CLEAR_TOP makes an existing instance of the activity receive the intent, with the
            // activities above it finished, instead of a new instance being stacked on top.
            activityStartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // The order of checks is: a forced call or isForeground starts now, then a STARTED process
        // lifecycle starts now, and only otherwise is the intent queued. launchActivityWithFlags
        // follows the same three steps.
        if (forced ||
                this.isForeground()) {
            logger.log(ReportLogger.infoLevel, ActivityLauncherImpl.class, "Starting activity");
            currentContext.startActivity(activityStartIntent);
        } else if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                .isAtLeast(Lifecycle.State.STARTED)) {
            logger.log(ReportLogger.infoLevel, ActivityLauncherImpl.class, "Starting activity based on lifecycle check");
            currentContext.startActivity(activityStartIntent);
        } else {
            logger.log(ReportLogger.infoLevel, ActivityLauncherImpl.class, "Not in foreground. Saving activity - 1");
            deferIntent(activityStartIntent);
        }
    }

    @Override
    public void sendPendingIntentResponse(PendingIntent pendingIntent, int responseCode, Intent intent) {
        try {
            // The result code goes to the PendingIntent's receiver, and the given intent is merged
            // in as the fill-in intent.
            pendingIntent.send(this.context, responseCode, intent);
        } catch (PendingIntent.CanceledException e) {
            logger.log(ReportLogger.errorLevel, ActivityLauncherImpl.class, "An error occured while sending response.", e);
        }
    }

    @Override
    public synchronized boolean hasActiveTask() {
        // Being device owner under this fixed package name counts as an active task without
        // querying the task list.
        if (this.devicePolicyManager.isDeviceOwnerApp("com.brarovia.mobilefusion.client")) {
            return true;
        }

        boolean hasActiveTask;
        ActivityManager manager = (ActivityManager) this.context.getSystemService(
                Context.ACTIVITY_SERVICE);

        List<ActivityManager.AppTask> appTasks = manager.getAppTasks();
        // True when this app has at least one task in ActivityManager's list; a null list is
        // treated as no task.
        hasActiveTask = appTasks != null && appTasks.size() != 0;
        return hasActiveTask;
    }

    @Override
    public boolean isForeground() {
        // Not synchronized, but every call to it from this class is made inside a synchronized
        // method.
        return foreground || devicePolicyManager.isDeviceOwnerApp("com.brarovia.mobilefusion.client");
    }

    @Override
    public synchronized void launchActivityWithFlags(Class<? extends Activity> activity, int extraFlags, Bundle extras,
                                        boolean forced) {
        Context currentContext = context;
        final Intent activityStartIntent = new Intent(currentContext, activity);
        // setFlags replaces all flags with NEW_TASK and extraFlags are ORed on top, so extraFlags
        // can add flags but cannot remove NEW_TASK. Example: extraFlags of
        // FLAG_ACTIVITY_CLEAR_TASK yields NEW_TASK together with CLEAR_TASK.
        activityStartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityStartIntent.addFlags(extraFlags);

        if (extras != null) {
            activityStartIntent.putExtras(extras);
        }
        if (forced ||
                this.isForeground()) {
            logger.log(ReportLogger.infoLevel, ActivityLauncherImpl.class, "Starting activity");
            currentContext.startActivity(activityStartIntent);
        } else if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                .isAtLeast(Lifecycle.State.STARTED)) {
            logger.log(ReportLogger.infoLevel, ActivityLauncherImpl.class, "Starting activity based on lifecycle check");
            currentContext.startActivity(activityStartIntent);
        } else {
            logger.log(ReportLogger.infoLevel, ActivityLauncherImpl.class, "Not in foreground. Saving activity - 2");
            deferIntent(activityStartIntent);
        }
    }

    /**
     * Cancels every alarm whose PendingIntent matches the given one under PendingIntent matching,
     * which ignores extras.
     */
    @Override
    public void cancelAlarm(PendingIntent pendingIntent) {
        ((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
    }

    /**
     * triggerAtMillis is on the elapsed-realtime clock, counted from boot and including sleep, not
     * wall-clock time. The alarm wakes the device and may fire while it is idle in Doze.
     */
    @Override
    public void scheduleAlarm(long triggerAtMillis, PendingIntent pendingIntent) {
        ((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE))
                .setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
    }

    @Override
    public void sendBroadcast(Intent intent) {
        this.context.sendBroadcast(intent);
    }

    @Override
    public synchronized void setForeground(boolean isForeground) {
        // The flag is written first, so launch calls that run after this method releases the lock
        // see the new state.
        this.foreground = isForeground;
        logger.log(ReportLogger.infoLevel, ActivityLauncherImpl.class, "changeForeground state to " +
                (isForeground ? "foreground" : "background"));

        // Going to the background leaves the queue untouched. Going to the foreground starts every
        // queued intent in the order queued, then empties the list for reuse rather than setting
        // it to null.
        if (this.foreground && this.deferredIntents != null) {
            for (final Intent deferredIntent : this.deferredIntents) {
                this.context.startActivity(deferredIntent);
            }
            this.deferredIntents.clear();
        }
    }

    @Override
    public PendingIntent createActivityPendingIntent(int requestCode, Intent intent, int flags) {
        int immutableFlags = flags;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            immutableFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, immutableFlags);
    }
}
