package com.solmetro.gd.runnables;

import android.app.Activity;

import com.solmetro.gd.analytics2.AnalyticsManager;
import com.solmetro.gd.tracking.AppInfo2;
import com.solmetro.gd.tracking.ServiceRegistry;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Tracks the activity in the foreground (the last one resumed) and owns the background executor
 * that GD tasks run on.
 */
public final class ActivityTracker {
    private static final ActivityTracker instance = new ActivityTracker();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return instance;
    }

    public synchronized void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * The activity last resumed, or null once it has been collected.
     */
    public synchronized Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return executor;
    }

    /**
     * The GD analytics engine's settings screen belongs to the GD runtime, which is not held here:
     * nothing is shown.
     */
    public void showAnalyticsSettings() {
    }

    /**
     * BIS consent as kept in the pre-unlock storage: 1 is given, 0 refused, -1 not known.
     */
    public boolean isConsentGranted() {
        return ServiceRegistry.getPreUnlockStorage().getConsentStatus() == 1;
    }

    /**
     * Risk assessment (SRA) runs under the BIS entitlement, for a persona-enabled application.
     */
    public boolean isSraEnabled() {
        return AppInfo2.isPersonaEnabled() && AnalyticsManager.getInstance().isBisReady();
    }

    /**
     * The BIS WAN IP service belongs to the BIS SDK, which is not held here: no request is made.
     */
    public void requestWanIp() {
    }

    /**
     * The deferred work a tracker hands over belongs to the GD runtime, which is not held here:
     * nothing is done.
     */
    static void handleDeferred(ActivityTracker tracker) {
    }
}
