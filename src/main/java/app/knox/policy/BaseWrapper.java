package app.knox.policy;

import logging.ReportLogger;

/**
 * Base of the Knox SDK wrappers: each call into Knox is logged at debug level with the wrapper's prefix.
 */
public abstract class BaseWrapper {

    private final ReportLogger logger = ReportLogger.getInstance();

    protected abstract String getLogPrefix();

    protected void log(String call) {
        logger.log(ReportLogger.debugLevel, getClass(), getLogPrefix() + call);
    }

    /** Text for a value that may be null, for the log line. */
    protected String nullToText(String value) {
        return value == null ? "null" : value;
    }
}
