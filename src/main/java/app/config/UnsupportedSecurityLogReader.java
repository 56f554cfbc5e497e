package app.config;

import android.app.admin.SecurityLog;

import java.util.List;

import z1.ReportLogger;

/**
 * Used where security logs cannot be read, so isSupported is always false.
 */
public class UnsupportedSecurityLogReader implements SecurityLogReader {

    private final ReportLogger logger = ReportLogger.getInstance();

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public List<SecurityLog.SecurityEvent> getSecurityLogs(boolean requestMoreLogs) {
        logger.log(ReportLogger.infoLevel, UnsupportedSecurityLogReader.class,
                "Getting security logs not supported for this activation type");
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }
}
