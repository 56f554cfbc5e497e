/*
 * Wraps one ActivityLifecycleCallbacks and passes each overridden lifecycle event on to it, unless
 * the activity's simple class name is in the exclusion list, in which case the event is dropped.
 * The application class creates one of these around every callback registered with it, so
 * registered callbacks hear nothing from the excluded screens. Created, destroyed, paused,
 * resumed, started, stopped and save-state events are logged twice when forwarded (once on
 * arrival, once before the call) and once when dropped. The pre- and post- variants overridden
 * here are filtered without logging.
 */
package com.garrobex.ema;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

import logging.ReportLogger;

/**
 * Activity lifecycle callback filter that does not forward callbacks of the excluded Activities.
 */
public class ActivityCallbackFilter implements Application.ActivityLifecycleCallbacks {

    private final ReportLogger logger = ReportLogger.getInstance();
    
    /**
     * Compared by exact, case-sensitive equality with getSimpleName(), so an activity with one of
     * these names in any package is excluded, while a subclass with a longer name such as
     * PasswordActivityExt is not. Arrays.asList gives a fixed-size list: elements can be replaced,
     * but add and remove throw.
     */
    List<String> excludedActivities = Arrays.asList(
            "PasswordActivity",
            "PasswordChangeActivity",
            "FakeBugReportActivity"
    );

    /**
     * Receives every event that passes the name check, with the same arguments; set once in the
     * constructor and never replaced.
     */
    private final Application.ActivityLifecycleCallbacks delegate;

    /**
     * Package-private and built by the application class at registration; the delegate is not
     * null-checked here, so a null one fails only at the first forwarded event.
     */
    ActivityCallbackFilter(Application.ActivityLifecycleCallbacks delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        // For PasswordActivity only this arrival line is logged, while for any other activity the
        // second line below confirms the delegate was called.
        logger.log(ReportLogger.debugLevel, ActivityCallbackFilter.class,"onActivityCreated(Bundle) - " + activity.getClass().getSimpleName());
        if (!excludedActivities.contains(activity.getClass().getSimpleName())) {
            logger.log(ReportLogger.debugLevel, ActivityCallbackFilter.class,"Calling original callback for onActivityCreated(Bundle) - " + activity.getClass().getSimpleName());
            delegate.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityPreCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        // Same exclusion check as the logged callbacks but with no log output, so dropped pre- and
        // post- events leave no trace.
        if (!excludedActivities.contains(activity.getClass().getSimpleName())) {
            delegate.onActivityPreCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityPostCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        if (!excludedActivities.contains(activity.getClass().getSimpleName())) {
            delegate.onActivityPostCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityPreStarted(@NonNull Activity activity) {
        if (!excludedActivities.contains(activity.getClass().getSimpleName())) {
            delegate.onActivityPreStarted(activity);
        }
    }

    @Override
    public void onActivityPostStarted(@NonNull Activity activity) {
        if (!excludedActivities.contains(activity.getClass().getSimpleName())) {
            delegate.onActivityPostStarted(activity);
        }
    }

    @Override
    public void onActivityPostResumed(@NonNull Activity activity) {
        if (!excludedActivities.contains(activity.getClass().getSimpleName())) {
            delegate.onActivityPostResumed(activity);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        logger.log(ReportLogger.debugLevel, ActivityCallbackFilter.class,"onActivityDestroyed() - " + activity.getClass().getSimpleName());
        if (!excludedActivities.contains(activity.getClass().getSimpleName())) {
            logger.log(ReportLogger.debugLevel, ActivityCallbackFilter.class,"Calling original callback for onActivityDestroyed() - " + activity.getClass().getSimpleName());
            delegate.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        logger.log(ReportLogger.debugLevel, ActivityCallbackFilter.class,"onActivityPaused() - " + activity.getClass().getSimpleName());
        if (!excludedActivities.contains(activity.getClass().getSimpleName())) {
            logger.log(ReportLogger.debugLevel, ActivityCallbackFilter.class,"Calling original callback for onActivityPaused() - " + activity.getClass().getSimpleName());
            delegate.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        logger.log(ReportLogger.debugLevel, ActivityCallbackFilter.class,"onActivityResumed() - " + activity.getClass().getSimpleName());
        if (!excludedActivities.contains(activity.getClass().getSimpleName())) {
            logger.log(ReportLogger.debugLevel, ActivityCallbackFilter.class,"Calling original callback for onActivityResumed() - " + activity.getClass().getSimpleName());
            delegate.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        // outState is passed as the same Bundle reference, so anything the delegate writes into it
        // is saved with the activity; for an excluded activity the delegate never sees it.
        logger.log(ReportLogger.debugLevel, ActivityCallbackFilter.class,"onActivitySaveInstanceState(Bundle) - " + activity.getClass().getSimpleName());
        if (!excludedActivities.contains(activity.getClass().getSimpleName())) {
            logger.log(ReportLogger.debugLevel, ActivityCallbackFilter.class,"Calling original callback for onActivitySaveInstanceState(Bundle) - " + activity.getClass().getSimpleName());
            delegate.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        logger.log(ReportLogger.debugLevel, ActivityCallbackFilter.class,"onActivityStarted() - " + activity.getClass().getSimpleName());
        if (!excludedActivities.contains(activity.getClass().getSimpleName())) {
            logger.log(ReportLogger.debugLevel, ActivityCallbackFilter.class,"Calling original callback for onActivityStarted() - " + activity.getClass().getSimpleName());
            delegate.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        logger.log(ReportLogger.debugLevel, ActivityCallbackFilter.class,"onActivityStopped() - " + activity.getClass().getSimpleName());
        if (!excludedActivities.contains(activity.getClass().getSimpleName())) {
            logger.log(ReportLogger.debugLevel, ActivityCallbackFilter.class,"Calling original callback for onActivityStopped() - " + activity.getClass().getSimpleName());
            delegate.onActivityStopped(activity);
        }
    }
}
