/*
 * Gives the process one analytics entry point, with static methods that forward events and queries
 * to a shared analytics helper. The single instance is built eagerly and reads the application
 * from the helper instance it captured at construction. Static methods hold the class lock, and
 * instance methods do not.
 */
package analytics;

import android.app.Application;

import com.garrobex.analytics.analyticsengine.EventType;
import com.garrobex.analytics.analyticsengine.AnalyticsResponse;
import com.garrobex.bis.core.BlackberryAnalyticsCommon;

public class AnalyticsManager {

    /**
     * Assigned in the static initializer before any static method can run, so getInstance returns
     * the same non-null object on every call.
     */
    private static final AnalyticsManager INSTANCE;
    public static final int DEFAULT_STATE = 0;

    private final BlackberryAnalyticsCommon analyticsCommon;

    static {
        INSTANCE = new AnalyticsManager();
    }

    private AnalyticsManager() {
        // The helper instance is fetched once here, and getApplication reads through it from then
        // on.
        this.analyticsCommon = BlackberryAnalyticsCommon.getInstance();
    }

    /**
     * Static synchronized, so process, isEnabled and shutdown all lock the class and never run
     * concurrently.
     */
    public static synchronized AnalyticsResponse process(EventType request, String first, String second) {
        return BlackberryAnalyticsCommon.sendEvent(request, first, second);
    }

    /**
     * Records an adoption event that carries no name or parameters.
     */
    public static synchronized AnalyticsResponse logEvent() {
        // Both this method and process lock the class, and Java monitors are reentrant, so this
        // nested call does not block itself.
        return process(EventType.ADOPTION_EVENT, null, null);
    }

    public static AnalyticsManager getInstance() {
        return INSTANCE;
    }

    public final Application getApplication() {
        return this.analyticsCommon.getApplication();
    }

    public static synchronized boolean isEnabled() {
        return BlackberryAnalyticsCommon.isSisEnabled();
    }

    public static synchronized void shutdown() {
        BlackberryAnalyticsCommon.displayAnalyticsSettings();
    }
}
