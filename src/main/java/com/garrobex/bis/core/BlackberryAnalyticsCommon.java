/*
 * Eager singleton that holds the analytics engine, the Application, and registration flags for
 * lifecycle callbacks, the timezone receiver, the screen receiver and a crash handler. The static
 * entry points first check the public initialized flag and that an engine was set; otherwise they
 * log a warning and return a failure value. The application, lifecycle-callback and
 * timezone-receiver setters must run before the register methods, which quietly return while those
 * are null. UncaughtCrashHandler clears this class's flags and forwards crashes to the handler
 * saved here.
 */
package com.garrobex.bis.core;

import static com.solmetro.gd.analytics.AnalyticsLogger.logVerbose;
import static com.solmetro.gd.analytics.AnalyticsLogger.logWarning;

import android.app.Application;
import android.content.IntentFilter;

import com.garrobex.analytics.analyticsengine.AnalyticsResponse;
import com.garrobex.analytics.analyticsengine.EventType;
import com.solmetro.gd.policy.AnalyticsPolicy;
import com.solmetro.gd.request.handlers.RequestManager;
import com.solmetro.gd.runnables.ActivityTracker;
import com.solmetro.gd.support.GdUtils;
import com.solmetro.gd.tracking.ActivityLifecycleTracker;
import com.solmetro.gd.tracking.AppInfo2;
import com.solmetro.gd.tracking.ProviderHolder;
import com.solmetro.gd.tracking.ServiceRegistry;
import com.solmetro.gd.tracking.TimezoneChangeReceiver;

public class BlackberryAnalyticsCommon {

    public static boolean initialized = false;
    public boolean crashPending;
    private static final Class LOG_TAG = BlackberryAnalyticsCommon.class;
    private static final BlackberryAnalyticsCommon instance = new BlackberryAnalyticsCommon();
    private RequestManager analyticsEngine;
    private Application application;
    private boolean foregroundEvents;
    private int foregroundTimeout = 3;
    private int maxRetries = 3;
    private ActivityLifecycleTracker lifecycleCallbacks;
    private TimezoneChangeReceiver timezoneReceiver;
    private boolean lifecycleRegistered;
    private boolean screenReceiverRegistered = false;
    private boolean timezoneReceiverRegistered = false;
    /**
     * Captured once when the eager singleton is built during class initialization. It is put back
     * on unregister and is the target that crashes are forwarded to.
     */
    private Thread.UncaughtExceptionHandler defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Package-private so UncaughtCrashHandler can clear it during a crash.
     */
    boolean crashHandlerRegistered = false;

    private BlackberryAnalyticsCommon() {
    }

    /**
     * These native methods need their native library loaded before a call, or the call throws
     * UnsatisfiedLinkError.
     */
    public native void setBBRYAnalyticsStatusInNDK(boolean isEnabled);

    public native void reinitializeBBRYAnalyticsNDKCrashFilePointer();

    public native boolean registerBBRYAnalyticsCrashHandlers(boolean isCrashFlow);

    /**
     * The saved handler is always restored, but the log line appears only while the flag is still
     * set. UncaughtCrashHandler clears the flag first, so on the crash path nothing is logged.
     */
    static void unregisterCrashHandler(BlackberryAnalyticsCommon instance) {
        Thread.setDefaultUncaughtExceptionHandler(instance.defaultCrashHandler);
        if (instance.crashHandlerRegistered) {
            logVerbose(LOG_TAG, "Unregister for Crash Events.");
        }
    }

    public static synchronized void displayAnalyticsSettings() {
        // Both the static initialized flag and a set engine are required; either one missing ends
        // in the "not initialized" warning.
        if (true == BlackberryAnalyticsCommon.initialized && BlackberryAnalyticsCommon.getInstance().analyticsEngine != null) {
            if (true == AppInfo2.isPersonaEnabled()) {
                BlackberryAnalyticsCommon.getInstance().analyticsEngine.getClass();
                ActivityTracker.getInstance().showAnalyticsSettings();
            } else {
                logWarning("Display Analytics Settings : Blackberry Persona metadata not available in com.garrobex.dynamics.settings.json file or disabled.", LOG_TAG);
                return;
            }
        } else {
            logWarning("Display Analytics Settings : BIS SDK is not initialized.", LOG_TAG);
        }
    }

    public static synchronized AnalyticsResponse sendEvent(EventType eventType, String eventName, String eventParameters) {
        AnalyticsResponse response = null;
        // With no engine or no initialization the result is ANALYTICS_NOT_INITIALIZED, whatever
        // the event type.
        if (initialized && getInstance().analyticsEngine != null) {
            if (eventType == null) {
                response = AnalyticsResponse.INVALID_EVENT;
                logWarning("Please provide a valid event type.", LOG_TAG);
                return response;
            } else if (eventType.equals(EventType.ADOPTION_EVENT)) {
                String snippetEventType = null;
                switch (eventType) {
                    case ADOPTION_EVENT:
                        snippetEventType = "AE";
                        break;
                    case FEATURE_ACTIVE:
                        snippetEventType = "FA";
                        break;
                    case FEATURE_INACTIVE:
                        snippetEventType = "FI";
                        break;
                    default:
                        break;
                }
                response = getInstance().analyticsEngine.submitEvent(snippetEventType, eventName, eventParameters);
                return response;
            }
            response = AnalyticsResponse.INVALID_EVENT;
        } else {
            response = AnalyticsResponse.ANALYTICS_NOT_INITIALIZED;
        }
        // Reached only for failures (an unaccepted type or no initialization). A null type and
        // successful submits return earlier without this log.
        logWarning("Analytics Response: " + response.name() + " (" + response.getResponseCode() + "), Description: " + response.getDescription(), LOG_TAG);
        return response;
    }

    public static synchronized boolean isSisEnabled() {
        // Answers false with a warning unless initialized, an engine is set and persona is
        // enabled. Only then is the stored "BISEntitlementStatus" flag read.
        if (true == BlackberryAnalyticsCommon.initialized && BlackberryAnalyticsCommon.getInstance().analyticsEngine != null) {
            if (true != AppInfo2.isPersonaEnabled()) {
                logWarning("isSISenabled : Blackberry Persona metadata not available in com.garrobex.dynamics.settings.json file or disabled..", LOG_TAG);
                return false;
            }
        } else {
            logWarning("isSISenabled : BIS SDK is not initialized.", LOG_TAG);
            return false;
        }
        return ServiceRegistry.getPreUnlockStorage().getBoolean("BISEntitlementStatus");
    }


    static void forwardUncaughtException(BlackberryAnalyticsCommon instance, Thread t, Throwable e) {
        instance.defaultCrashHandler.uncaughtException(t, e);
    }

    public static BlackberryAnalyticsCommon getInstance() {
        return instance;
    }

    public final void setApplication(Application application) {
        this.application = application;
    }

    public final void setForegroundEventsEnabled(boolean foregroundEvents) {
        logVerbose(LOG_TAG, "Registering for Foreground Event: " + foregroundEvents);
        this.foregroundEvents = foregroundEvents;
    }

    public final TimezoneChangeReceiver getTimezoneReceiver() {
        return this.timezoneReceiver;
    }

    public final void setForegroundTimeout(int foregroundTimeout) {
        this.foregroundTimeout = foregroundTimeout;
    }

    /**
     * Copies the field to a local so the null check and the call use the same engine; with no
     * engine the event is silently dropped.
     */
    public final synchronized void recordEvent(String snippetId) {
        RequestManager engine = analyticsEngine;
        if (engine != null) {
            engine.logEvent(snippetId);
        }
    }

    public final void setAnalyticsEngine(RequestManager analyticsEngine) {
        this.analyticsEngine = analyticsEngine;
    }

    /**
     * Unlike recordEvent this is not synchronized; the local copy still keeps the null check and
     * the call on one reference.
     */
    public final void flush() {
        RequestManager engine = analyticsEngine;
        if (engine != null) {
            engine.flushEvents();
        }
    }

    public final int getMaxRetries() {
        return maxRetries;
    }

    public final void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public final Application getApplication() {
        return application;
    }

    public final void setTimezoneReceiver(TimezoneChangeReceiver timezoneReceiver) {
        this.timezoneReceiver = timezoneReceiver;
    }

    public final void setLifecycleCallbacks(ActivityLifecycleTracker lifecycleCallbacks) {
        this.lifecycleCallbacks = lifecycleCallbacks;
    }

    public final void registerScreenReceiver() {
        IntentFilter screenOnOffIntentFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
        // The flag is set only once both application and lifecycleCallbacks exist, so an early
        // call can be retried later. After the flag is set, further calls only log.
        if (true != screenReceiverRegistered) {
            if (application == null || lifecycleCallbacks == null)
                return;
            logVerbose(LOG_TAG, "Registering screen on/ off action broadcast receiver.");
            lifecycleCallbacks.getClass();
            screenReceiverRegistered = true;
        } else {
            logVerbose(LOG_TAG, "Screen on/ off broadcast receiver is already registered.");
        }
    }

    public final void registerLifecycleEvents() {
        // Lifecycle and component callbacks are registered at most once, and only when policy
        // enables usage or crash tracking and both objects are set. If nothing was registered, the
        // flag stays false and a later call retries.
        if (true != lifecycleRegistered) {
            // Reading the field initializes GdUtils.
            int initState = GdUtils.initState;
            // The provider must be an AnalyticsPolicy, or the cast throws ClassCastException.
            if (((AnalyticsPolicy) ProviderHolder.getProvider()).isUsageTrackingEnabled()
                    || ((AnalyticsPolicy) ProviderHolder.getProvider()).isCrashTrackingEnabled()) {
                if (application != null && lifecycleCallbacks != null) {
                    application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                    application.registerComponentCallbacks(lifecycleCallbacks);
                    logVerbose(LOG_TAG, "Register for Life Cycle Events.");
                    lifecycleRegistered = true;
                }
            }
        }
        // The crash handler step runs whether or not lifecycle registration happened. It depends
        // only on the stored "AnalyticsEntitlementStatus" flag and installs the handler once.
        if (true == ServiceRegistry.getPreUnlockStorage().getBoolean("AnalyticsEntitlementStatus") && true != crashHandlerRegistered) {
            // The handler keeps this instance so it can clear the flags and restore the saved
            // default when a crash arrives.
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtCrashHandler(this));
            crashHandlerRegistered = true;
            logVerbose(LOG_TAG, "Register for Crash Events.");
        }
    }

    public final void registerTimezoneReceiver() {
        IntentFilter timeChangedIntentFilter = new IntentFilter("android.intent.action.TIMEZONE_CHANGED");
        // Registers once; while application or receiver is unset it returns with the flag still
        // false, so a later call can register.
        if (true != timezoneReceiverRegistered) {
            if (application == null || timezoneReceiver == null)
                return;
            logVerbose(LOG_TAG, "Registering timezone change broadcast receiver.");
            application.registerReceiver(timezoneReceiver, timeChangedIntentFilter);
            timezoneReceiverRegistered = true;
        } else {
            logVerbose(LOG_TAG, "Timezone broadcast receiver is already registered.");
        }
    }

    public final void unregisterScreenReceiver() {
        if (application != null && lifecycleCallbacks != null) {
            try {
                // The log lines here are gated on crashHandlerRegistered, not on
                // screenReceiverRegistered. During a crash that flag is already false, so nothing
                // is logged.
                if (crashHandlerRegistered) {
                    logVerbose(LOG_TAG, "Un-registering screen on/ off action broadcast receiver.");
                }
                lifecycleCallbacks.getClass();
                screenReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                if (crashHandlerRegistered)
                    logVerbose(LOG_TAG, "Screen on/ off broadcast receiver is not registered or already un-registered!!. Can't be unregistered.");
            }
        }
    }

    public final int getForegroundTimeout() {
        return foregroundTimeout;
    }

    /**
     * Only foreground events and the crash handler are reset here. The activity and component
     * callbacks and lifecycleRegistered are left as they are.
     */
    public final void unregisterLifecycleEvents() {
        this.setForegroundEventsEnabled(false);
        if (crashHandlerRegistered) {
            Thread.setDefaultUncaughtExceptionHandler(defaultCrashHandler);
            if (crashHandlerRegistered) {
                logVerbose(LOG_TAG, "Unregister for Crash Events.");
            }
            crashHandlerRegistered = false;
        } else {
            logVerbose(LOG_TAG, "Lifecycle already unregistered");
        }
    }

    public final ActivityLifecycleTracker getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    public final void unregisterTimezoneReceiver() {
        if (application != null && timezoneReceiver != null) {
            try {
                if (crashHandlerRegistered) {
                    logVerbose(LOG_TAG, "Un-registering timezone change broadcast receiver.");
                }
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the flag is cleared only when that call succeeds.
                application.unregisterReceiver(timezoneReceiver);
                timezoneReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                if (crashHandlerRegistered) {
                    logVerbose(LOG_TAG, "Timezone change broadcast receiver is not registered or already un-registered!!. Can't be unregistered.");
                }
            }
        }
    }

    public final boolean isForegroundEvents() {
        return foregroundEvents;
    }

    /**
     * Returns the current Application field, or null when none has been set.
     */
    public final Application getNullableApplication() {
        Application application = this.application;
        return application != null ? application : null;
    }
}
