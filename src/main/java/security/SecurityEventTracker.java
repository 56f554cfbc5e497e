/*
 * Forwards a security event's action string to analytics as an adoption event, together with the
 * string "SECURITY_MDM_DEVICE", and logs the response.
 */
package security;

import com.garrobex.analytics.analyticsengine.EventType;
import com.garrobex.analytics.analyticsengine.AnalyticsResponse;

import analytics.AnalyticsManager;

import logging.ReportLogger;

public class SecurityEventTracker {
    /** Logger. **/
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * A null event is only logged and nothing reaches analytics; otherwise the analytics response
     * is logged next to the event.
     */
    void trackEvent(final SecurityEvent event) {
        if (event != null) {
            final AnalyticsResponse response =
                    AnalyticsManager.process(EventType.ADOPTION_EVENT, event.getAction(),
                            "SECURITY_MDM_DEVICE");

            logger.log(ReportLogger.debugLevel, SecurityEventTracker.class,
                    "Status:" + response.toString() + ", Event:" + event);
        } else {
            logger.log(ReportLogger.debugLevel, SecurityEventTracker.class,
                    "Status: not tracked, Event: is null");
        }
    }
}
