package apn;

import logging.ReportLogger;

/**
 * Fallback used when ApnManager has no implementation; it only logs that fact
 */
public class ApnManagerFallback implements ApnManager {
    /**
     * The warning is written once per instance, when it is constructed.
     */
    public ApnManagerFallback() {
        ReportLogger.getInstance().log(ReportLogger.warningLevel, ApnManagerFallback.class,
                "ApnManager has no implementation for current activation type and/or Android version");
    }
}
