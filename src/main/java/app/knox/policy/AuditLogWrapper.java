/*
 * Routes this app's Knox audit-log work through one AuditLog policy and writes a debug line for
 * each call. The constructor takes that policy from either the parent or the standard
 * EnterpriseKnoxManager instance. The event methods send entries to the static AuditLog calls with
 * this process's pid. Most policy-changing methods also record alert event 4 through logAlert, so
 * one change yields an audit entry plus two debug lines. IP-tables logging is only touched up to
 * SDK R.
 */
package app.knox.policy;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.log.AuditLogRulesInfo;

import logging.ReportLogger;

/**
 * Wraps the Knox audit log policy and logs every call made to it
 */
@SuppressWarnings("unused")
public class AuditLogWrapper {

    /**
     * Fixed at construction; every instance (non-static) policy call in this class goes to it,
     * while the event methods use the static AuditLog calls instead.
     */
    private final AuditLog auditLog;
    /**
     * Either "Container" or "Personal", appended after "n:" in change messages, e.g.
     * "enableAuditLog n:Personal".
     */
    private final String mode;
    private final ReportLogger logger = ReportLogger.getInstance();

    public AuditLogWrapper(final Context context, final boolean container, final boolean profileOwner) {
        //Use the parent instance when requested, otherwise use standard getInstance.
        if(profileOwner) {
            auditLog = EnterpriseKnoxManager.getParentInstance(context).getAuditLogPolicy();
        } else {
            auditLog = EnterpriseKnoxManager.getInstance(context).getAuditLogPolicy();
        }
        mode = container ? "Container" : "Personal";
    }

    private String rulesToString(AuditLogRulesInfo currentRules) {
        StringBuilder result = new StringBuilder("AuditLogRulesInfo: ");
        // Kernel-log state is added only up to SDK R. On newer SDKs the text runs straight on to
        // ", OutcomeRule = ...", so the label is followed by a comma.
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R) {
            result.append("KernelLogsEnabled = ").append(currentRules.isKernelLogsEnabled());
        }
        result.append(", OutcomeRule = ");
        result.append(currentRules.getOutcomeRule());
        result.append(", SeverityRule = ");
        result.append(currentRules.getSeverityRule());
        result.append(", GroupsRule = ");
        result.append(currentRules.getGroupsRule());
        return result.toString();
    }

    private void logCall(String msg) {
        logger.log(ReportLogger.debugLevel, AuditLogWrapper.class, "calling OneSDK_AuditLog." + msg);
    }

    /**
     * Writes an error-level event stamped with this process's pid. A SecurityException from
     * AuditLog is logged at warning level and not rethrown, so callers get no sign of whether the
     * entry was stored.
     */
    public void logError(int eventId, boolean outcome, String tag, String message) {
        logCall("e. " + eventId + ", " + outcome);
        try {
            AuditLog.e(eventId, outcome, Process.myPid(), tag, message);
        } catch (SecurityException se) {
            logger.log(ReportLogger.warningLevel, AuditLogWrapper.class, "calling OneSDK_AuditLog.SecurityException: " + se);
        }
    }

    /**
     * Up to SDK R this records alert 4 with outcome true before the call, so the audit entry does
     * not show the real result. Above R the policy is not called and true is returned, so callers
     * see the unsupported case as success.
     */
    public boolean enableIptablesLogging() {
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R) {
            String message = "enableIPTablesLogging n:" + mode;
            logAlert(4, true, "UEM Client", message);
            logCall(message);
            return auditLog.enableIPTablesLogging();
        } else {
            logCall("enableIPTablesLogging not supported");
            return true;
        }
    }

    public boolean setAuditLogRules(AuditLogRulesInfo rules) {
        // The rules are rendered and audited before setAuditLogRules runs, and the alert outcome
        // is true whatever the call returns.
        String message = "setAuditLogRules n:" + mode + " Rules :" + rulesToString(rules);
        logAlert(4, true, "UEM Client", message);
        logCall(message);
        return auditLog.setAuditLogRules(rules);
    }

    public void logNotice(int eventId, boolean outcome, String tag, String message) {
        logCall("n. " + eventId + ", " + outcome);
        try {
            AuditLog.n(eventId, outcome, Process.myPid(), tag, message);
        } catch (SecurityException se) {
            logger.log(ReportLogger.warningLevel, AuditLogWrapper.class, "calling OneSDK_AuditLog.SecurityException: " + se);
        }
    }

    /**
     * The policy call runs before the alert here, so the audit entry carries its real result.
     */
    public boolean enableAuditLog() {
        String message = "enableAuditLog n:" + mode;
        boolean result = auditLog.enableAuditLog();
        logAlert(4, result, "UEM Client", message);
        logCall(message);
        return result;
    }

    public boolean dumpLogFile(long dateFrom, long dateTo, String path, ParcelFileDescriptor pfd) {
        logCall("dumpLogFile beginDate " + dateFrom + " End date " + dateTo + " Filter " + path);
        return auditLog.dumpLogFile(dateFrom, dateTo, path, pfd);
    }

    /**
     * Only writes the alert and debug line for a disable and does not call the policy.
     * disableAuditLog makes the call and writes nothing, so a recorded disable takes both calls.
     */
    public void logDisableAuditLog() {
        String message = "disableAuditLog n:" + mode;
        logAlert(4, true, "UEM Client", message);
        logCall(message);
    }

    public boolean disableIptablesLogging() {
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R) {
            String message = "disableIPTablesLogging n:" + mode;
            logAlert(4, true, "UEM Client", message);
            logCall(message);
            return auditLog.disableIPTablesLogging();
        } else {
            logCall("disableIPTablesLogging not supported");
            return true;
        }
    }

    /**
     * Passes straight to the policy with no debug line and no audit event.
     */
    public boolean disableAuditLog() {
        return auditLog.disableAuditLog();
    }

    public boolean isAuditLogEnabled() {
        logCall("isAuditLogEnabled n:" + mode);
        return auditLog.isAuditLogEnabled();
    }

    public AuditLogRulesInfo getAuditLogRules() {
        logCall("getAuditLogRules n:" + mode);
        return auditLog.getAuditLogRules();
    }

    public void logCritical(int eventId, boolean outcome, String tag, String message) {
        logCall("c. " + eventId + ", " + outcome);
        try {
            AuditLog.c(eventId, outcome, Process.myPid(), tag, message);
        } catch (SecurityException se) {
            logger.log(ReportLogger.warningLevel, AuditLogWrapper.class, "calling OneSDK_AuditLog.SecurityException: " + se);
        }
    }

    public void logWarning(int eventId, boolean outcome, String tag, String message) {
        logCall("w. " + eventId + ", " + outcome);
        try {
            AuditLog.w(eventId, outcome, Process.myPid(), tag, message);
        } catch (SecurityException se) {
            logger.log(ReportLogger.warningLevel, AuditLogWrapper.class, "calling OneSDK_AuditLog.SecurityException: " + se);
        }
    }

    /**
     * Used by the change methods with event id 4. Its own logCall writes "a. 4, true" before the
     * caller writes its message line, which gives two debug lines per change.
     */
    public void logAlert(int eventId, boolean outcome, String tag, String message) {
        logCall("a. " + eventId + ", " + outcome);
        try {
            AuditLog.a(eventId, outcome, Process.myPid(), tag, message);
        } catch (SecurityException se) {
            logger.log(ReportLogger.warningLevel, AuditLogWrapper.class, "calling OneSDK_AuditLog.SecurityException: " + se);
        }
    }
}
