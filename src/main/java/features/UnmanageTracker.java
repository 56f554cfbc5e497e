package features;

import com.garrobex.ema.service.core.utils.UnmanageReason;

import logging.ReportLogger;

/**
 * Records why the device is being unmanaged, in the report log, before the unmanage runs.
 */
public final class UnmanageTracker {

    private static final ReportLogger logger = ReportLogger.getInstance();

    public static void record(UnmanageReason reason) {
        logger.log(ReportLogger.infoLevel, UnmanageTracker.class,
                "Unmanage reason: " + reason + (reason != null ? " (" + reason.getValue() + ")" : ""));
    }
}
