/*
 * SecurityLogReader for activation types that cannot read security logs; reading only writes an
 * info line to the log.
 */
package app.config;

import android.app.admin.SecurityLog;

import java.util.List;

import logging.ReportLogger;

/**
 * Used where security logs cannot be read, so isLoggingEnabled is always false.
 */
public class UnsupportedSecurityLogReader implements SecurityLogReader {

    private final ReportLogger logger = ReportLogger.getInstance();

    @Override
    public boolean isLoggingEnabled() {
        return false;
    }

    @Override
    public List<SecurityLog.SecurityEvent> readEvents(boolean requestMoreLogs) {
        logger.log(ReportLogger.infoLevel, UnsupportedSecurityLogReader.class,
                "Getting security logs not supported for this activation type");
        // Returns null rather than an empty list whatever requestMoreLogs is, so callers must
        // check for null.
        return null;
    }
}
