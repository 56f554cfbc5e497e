/*
 * Moves Android security log events into local storage and on to the management server.
 * storeSecurityEvents turns each SecurityEvent into a string map (level, sequence ID, tag name,
 * nanosecond timestamp, optional data) and saves it as a "security" LogEntry. sendSecurityLogs
 * hands all collaborators to a new SecurityLogReporter for upload. getSecurityLogBundles reads the
 * same "security" entries back as Bundles, so that app name is the key linking storage and
 * retrieval.
 */
package activation;

import deviceinfo.DeviceInfoManager;
import reporting.SecurityLogReporter;

import android.app.admin.SecurityLog;
import android.os.Bundle;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.LogEntry;
import com.garrobex.ema.service.platform.PlatformManager;

import tls.SslClientFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.ReportLogger;

import static android.app.admin.SecurityLog.*;

/**
 * Manager class for handling of security log event data.
 */
public class SecurityLogForwarder {

    private final ReportLogger logger = ReportLogger.getInstance();

    private final Db database;
    private final PlatformManager platformManager;
    private final MDMInterfaceFactory mdmFactory;
    private final SslClientFactory sslClientFactory;
    private final DeviceAdminServiceBinder adminService;
    private final DeviceInfoManager platformInfo;

    public SecurityLogForwarder(Db database,
                         PlatformManager platformManager,
                         MDMInterfaceFactory mdmFactory,
                         SslClientFactory sslClientFactory,
                         DeviceAdminServiceBinder adminService,
                         DeviceInfoManager platformInfo) {
        this.database          = database;
        this.platformManager   = platformManager;
        this.mdmFactory        = mdmFactory;
        this.sslClientFactory  = sslClientFactory;
        this.adminService      = adminService;
        this.platformInfo      = platformInfo;
    }

    /**
     * Maps SecurityLog tag constants to their names. Unlisted tags still get stored, e.g. 999
     * becomes "UNKNOWN(999)".
     */
    private String eventTagName(int tag) {
        switch (tag) {
            case TAG_ADB_SHELL_INTERACTIVE:
                return "ADB_SHELL_INTERACTIVE";

            case TAG_ADB_SHELL_CMD:
                return "ADB_SHELL_CMD";

            case TAG_SYNC_RECV_FILE:
                return "SYNC_RECV_FILE";

            case TAG_SYNC_SEND_FILE:
                return "SYNC_SEND_FILE";

            case TAG_APP_PROCESS_START:
                return "APP_PROCESS_START";

            case TAG_KEYGUARD_DISMISSED:
                return "KEYGUARD_DISMISSED";

            case TAG_KEYGUARD_DISMISS_AUTH_ATTEMPT:
                return "KEYGUARD_DISMISS_AUTH_ATTEMPT";

            case TAG_KEYGUARD_SECURED:
                return "KEYGUARD_SECURED";

            case TAG_OS_STARTUP:
                return "OS_STARTUP";

            case TAG_OS_SHUTDOWN:
                return "OS_SHUTDOWN";

            case TAG_LOGGING_STARTED:
                return "LOGGING_STARTED";

            case TAG_LOGGING_STOPPED:
                return "LOGGING_STOPPED";

            case TAG_MEDIA_MOUNT:
                return "MEDIA_MOUNT";

            case TAG_MEDIA_UNMOUNT:
                return "MEDIA_UNMOUNT";

            case TAG_LOG_BUFFER_SIZE_CRITICAL:
                return "LOG_BUFFER_SIZE_CRITICAL";

            case TAG_PASSWORD_EXPIRATION_SET:
                return "PASSWORD_EXPIRATION_SET";

            case TAG_PASSWORD_COMPLEXITY_SET:
                return "PASSWORD_COMPLEXITY_SET";

            case TAG_PASSWORD_HISTORY_LENGTH_SET:
                return "PASSWORD_HISTORY_LENGTH_SET";

            case TAG_MAX_SCREEN_LOCK_TIMEOUT_SET:
                return "MAX_SCREEN_LOCK_TIMEOUT_SET";

            case TAG_MAX_PASSWORD_ATTEMPTS_SET:
                return "MAX_PASSWORD_ATTEMPTS_SET";

            case TAG_KEYGUARD_DISABLED_FEATURES_SET:
                return "KEYGUARD_DISABLED_FEATURES_SET";

            case TAG_REMOTE_LOCK:
                return "REMOTE_LOCK";

            case TAG_WIPE_FAILURE:
                return "WIPE_FAILURE";

            case TAG_KEY_GENERATED:
                return "KEY_GENERATED";

            case TAG_KEY_IMPORT:
                return "KEY_IMPORT";

            case TAG_KEY_DESTRUCTION:
                return "KEY_DESTRUCTION";

            case TAG_USER_RESTRICTION_ADDED:
                return "USER_RESTRICTION_ADDED";

            case TAG_USER_RESTRICTION_REMOVED:
                return "USER_RESTRICTION_REMOVED";

            case TAG_CERT_AUTHORITY_INSTALLED:
                return "CERT_AUTHORITY_INSTALLED";

            case TAG_CERT_AUTHORITY_REMOVED:
                return "CERT_AUTHORITY_REMOVED";

            case TAG_CRYPTO_SELF_TEST_COMPLETED:
                return "CRYPTO_SELF_TEST_COMPLETED";

            case TAG_KEY_INTEGRITY_VIOLATION:
                return "KEY_INTEGRITY_VIOLATION";

            case TAG_CERT_VALIDATION_FAILURE:
                return "CERT_VALIDATION_FAILURE";

            case TAG_CAMERA_POLICY_SET:
                return "CAMERA_POLICY_SET";

            default:
                return "UNKNOWN(" + tag + ")";
        }
    }

    /**
     * Any level outside INFO, WARNING and ERROR is logged as a warning and stored as "UNKNOWN".
     */
    private String logLevelName(int logLevel) {
        switch (logLevel) {
            case SecurityLog.LEVEL_INFO:
                return "INFO";
            case SecurityLog.LEVEL_WARNING:
                return "WARNING";
            case SecurityLog.LEVEL_ERROR:
                return "ERROR";
            default:
                logger.log(ReportLogger.warningLevel, SecurityLogForwarder.class, "Invalid logLevel: " + logLevel);
                return "UNKNOWN";
        }
    }

    /**
     * An Object[] payload is rendered through List.toString, e.g. {"pkg", 3} becomes "[pkg, 3]".
     * Non-array payloads give an empty string.
     */
    private String dataToString(Object data) {
        if (data.getClass().isArray()) {
            return Arrays.asList((Object[]) data).toString();
        }
        return "";
    }

    /*
     * Attempts to send the stored security log items. Any error is logged and
     * the sending is left for a later attempt.
     */
    public void sendSecurityLogs() {
        // A new reporter is built on each call. Catching Exception covers network and runtime
        // failures alike, so callers never see an error.
        try {
            new SecurityLogReporter(database,
                    mdmFactory,
                    sslClientFactory,
                    adminService,
                    platformManager,
                    platformInfo)
                    .reportSecurityLogs();
        } catch (Exception e) {
            logger.log(ReportLogger.warningLevel, SecurityLogForwarder.class, "Exception: " + e);
            logger.log(ReportLogger.warningLevel, SecurityLogForwarder.class, "Failed to send security log items - will try again later");
        }
    }

    /*
     * Converts the given security log events and stores them locally for
     * later reporting.
     */
    public void storeSecurityEvents(List<SecurityEvent> eventList) {
        // A null list is only logged. An empty list logs size 0 and stores nothing.
        if (eventList == null) {
            logger.log(ReportLogger.infoLevel, SecurityLogForwarder.class, "Security Log is empty");
        } else {
            logger.log(ReportLogger.debugLevel, SecurityLogForwarder.class, "Security Log size: " + eventList.size());
            for (SecurityEvent event : eventList) {
                Map<String, String> data = new HashMap<>();

                data.put("level", logLevelName(event.getLogLevel()));
                // The event ID goes into "sequence", so the server can order entries independently
                // of the timestamp.
                data.put("sequence", Long.toString(event.getId()));
                data.put("tag", eventTagName(event.getTag()));
                // The nanosecond timestamp is stored as a decimal string and also set as the
                // entry's event time.
                data.put("timestamp", Long.toString(event.getTimeNanos()));

                // The "data" key is left out entirely when the event has no payload.
                if (event.getData() != null) {
                    data.put("data", dataToString(event.getData()));
                }

                // Add the security event to local storage for later reporting
                LogEntry eventDataItem = new LogEntry("security");
                eventDataItem.setProperties(data);
                eventDataItem.setEventTime(Long.toString(event.getTimeNanos()));
                database.getLogAccess().addLog(eventDataItem);
            }
        }
    }

    /**
     * Returns an empty list when storage returns null; otherwise entries appear in the order
     * getLogsByApp returns them, one Bundle each.
     */
    public ArrayList<Bundle> getSecurityLogBundles() {
        ArrayList<Bundle> bundleList = new ArrayList<>();
        List<LogEntry> list = database.getLogAccess().getLogsByApp("security");
        if (list != null) {
            for (LogEntry job : list) {
                bundleList.add(job.toBundle());
            }
        }

        return bundleList;
    }
}
