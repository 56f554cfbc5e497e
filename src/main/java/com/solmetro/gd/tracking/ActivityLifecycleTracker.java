/*
 * Logs each activity lifecycle transition, records the resumed activity as the current one, and
 * queues LAUNCH, ACTIVE and USAGE analytics events for a background thread. The three send methods
 * share the executor and a crash-pending flag on the analytics common singleton: LAUNCH and ACTIVE
 * set the flag and USAGE clears it. Each send checks the provider's geolocation and analytics
 * switches and skips the event only when both are off.
 */
package com.solmetro.gd.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.garrobex.bis.core.BlackberryAnalyticsCommon;
import com.solmetro.gd.analytics.TraceLogger;
import com.solmetro.gd.analytics2.AnalyticsManager;
import com.solmetro.gd.support.GdUtils;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * A single-thread executor, so queued events are recorded one at a time, in submission order,
     * away from the calling thread; each send method builds a new one if this is null or fully
     * terminated.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String tag = ActivityLifecycleTracker.class.getSimpleName();

    private void logActivity(final Activity activity, final String message) {
        // Produces lines such as "activity MainActivity: Activity Resumed." under the class's
        // simple name as tag; the activity must be non-null.
        TraceLogger.log(tag, String.format(Locale.getDefault(), "activity %s: %s", activity.getClass().getSimpleName(), message));
    }

    @Override
    public final void onActivityCreated(final Activity activity, final Bundle bundle) {
        logActivity(activity, "Activity Created.");
    }

    @Override
    public final void onActivityResumed(final Activity activity) {
        logActivity(activity, "Activity Resumed.");
        // Only resume updates the current activity and nothing here clears it on pause or destroy,
        // so it keeps pointing at the last resumed one.
        com.solmetro.gd.runnables.ActivityTracker.getInstance().setCurrentActivity(activity);
    }

    @Override
    public final void onActivityStarted(final Activity activity) {
        logActivity(activity, "Activity Started.");
    }

    @Override
    public final void onActivityStopped(final Activity activity) {
        logActivity(activity, "Activity Stopped.");
    }

    @Override
    public final void onActivityPaused(final Activity activity) {
        logActivity(activity, "Activity Paused.");
    }

    @Override
    public final void onActivityDestroyed(final Activity activity) {
        logActivity(activity, "Activity Destroyed.");
    }

    /**
     * The save-state, configuration and memory callbacks exist only to satisfy the two interfaces
     * and do nothing.
     */
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public final void onLowMemory() {

    }

    @Override
    public final void onTrimMemory(final int level) {

    }

    protected final void sendLaunchEvent() {
        // The crash-pending flag is raised before the enabled check, so it is set even when no
        // event is sent; sendUsageEvent lowers it again.
        BlackberryAnalyticsCommon.getInstance().crashPending = true;
        // value is read but not used
        final int initState = GdUtils.initState;
        // The provider is cast to AnalyticsManager, so one of that type must already be set in
        // ProviderHolder or this line throws; either switch being on is enough to send.
        final boolean enabled = ((AnalyticsManager) ProviderHolder.getProvider()).isGeoLocationEnabled() || ((AnalyticsManager) ProviderHolder.getProvider()).isAnalyticsEnabled();
        if (enabled) /* Send LAUNCH Event only when enabled */ {
            if (executor == null || executor.isTerminated()) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.execute(new SendEventTask("LAUNCH"));
        }
    }

    protected final void sendActiveEvent() {
        BlackberryAnalyticsCommon.getInstance().crashPending = true;
        // value is read but not used
        final int initState = GdUtils.initState;
        final boolean enabled = ((AnalyticsManager) ProviderHolder.getProvider()).isGeoLocationEnabled() || ((AnalyticsManager) ProviderHolder.getProvider()).isAnalyticsEnabled();
        if (enabled) /* Send ACTIVE Event only when enabled */ {
            if (executor == null || executor.isTerminated()) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.execute(new SendEventTask("ACTIVE"));
        }
        // Registered even when sending is disabled, since it sits outside the enabled check;
        // sendUsageEvent unregisters it the same way.
        BlackberryAnalyticsCommon.getInstance().registerScreenReceiver();
    }

    protected final void sendUsageEvent() {
        BlackberryAnalyticsCommon.getInstance().crashPending = false;
        // value is read but not used
        final int initState = GdUtils.initState;
        final boolean enabled = ((AnalyticsManager) ProviderHolder.getProvider()).isGeoLocationEnabled() || ((AnalyticsManager) ProviderHolder.getProvider()).isAnalyticsEnabled();
        if (enabled) /* Send USAGE only when enabled */ {
            if (executor == null || executor.isTerminated()) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.execute(new SendEventTask("USAGE"));
        }
        BlackberryAnalyticsCommon.getInstance().unregisterScreenReceiver();
    }
}
