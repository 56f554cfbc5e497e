package app.config;

import android.app.admin.SecurityLog;

import java.util.List;

/**
 * Defines logging functionality.
 */
public interface SecurityLogReader {

    /**
     * Check if logging is enabled.
     *
     * @return true if logging is enabled, otherwise false.
     */
    public boolean isLoggingEnabled();

    /**
     * Reads all events from the security logs.
     *
     * @param reportAll true reports all events, otherwise incremental events.
     * @return list of security events.
     */
    public List<SecurityLog.SecurityEvent> readEvents(boolean reportAll);

}
