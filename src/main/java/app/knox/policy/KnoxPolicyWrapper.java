package app.knox.policy;

import logging.ReportLogger;

/**
 * Base of the Knox policy wrappers: each call into Knox is logged at debug level with the wrapper's prefix.
 */
public abstract class KnoxPolicyWrapper {

    private final ReportLogger logger = ReportLogger.getInstance();

    protected abstract String getLogPrefix();

    protected void logCall(String call) {
        logger.log(ReportLogger.debugLevel, getClass(), getLogPrefix() + call);
    }
}
