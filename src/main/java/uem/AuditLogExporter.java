/*
 * Exports and disables audit logs through AuditLogWrapper, building a fresh wrapper per call,
 * either with true as the third argument (the log the messages call parent) or false (the regular
 * log). The checkLicense flag from construction goes in as the second argument, except in the
 * parent wrappers of exportParentAuditLog and disableAuditLogs, which pass false. Each export
 * checks enablement first and reports any failure as false.
 */
package uem;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import app.knox.policy.AuditLogWrapper;

import logging.ReportLogger;

public class AuditLogExporter {

    private final Context context;
    private final boolean checkLicense;

    private final ReportLogger logger = ReportLogger.getInstance();

    public AuditLogExporter(Context context, boolean checkLicense) {
        this.context = context;
        this.checkLicense = checkLicense;
    }

    public boolean exportParentAuditLog(ParcelFileDescriptor pfd, long from, long to) {
        AuditLogWrapper knoxAuditPolicyParent = new AuditLogWrapper(context, false, true);
        boolean enabled;
        // A SecurityException from the enablement check is treated as the service being
        // unavailable and returns false instead of propagating.
        try {
            enabled = knoxAuditPolicyParent.isAuditLogEnabled();
        } catch (SecurityException e) {
            logger.log(ReportLogger.debugLevel, AuditLogExporter.class, "Parent Audit log service is not available");
            return false;
        }
        if (enabled) {
            logger.log(ReportLogger.debugLevel, AuditLogExporter.class, "Requesting KNOX Parent instance audit log from time " + from + " to " + to);
            // The dump's own result becomes the method's result; the third argument is always null
            // here.
            return knoxAuditPolicyParent.dumpLogFile(from, to, null, pfd);
        } else {
            logger.log(ReportLogger.debugLevel, AuditLogExporter.class, "Parent Audit log service is not enabled");
            return false;
        }
    }


    public boolean exportAuditLog(ParcelFileDescriptor pfd, long from, long to) {
        // Unlike the parent export, this wrapper receives the constructor's checkLicense flag.
        AuditLogWrapper knoxAuditPolicy = new AuditLogWrapper(context, checkLicense, false);
        boolean enabled;
        try {
            enabled = knoxAuditPolicy.isAuditLogEnabled();
        } catch (SecurityException e) {
            logger.log(ReportLogger.debugLevel, AuditLogExporter.class, "Audit log service is not available");
            return false;
        }
        if (enabled) {
            logger.log(ReportLogger.debugLevel, AuditLogExporter.class, "Requesting KNOX audit log from time " + from + " to " + to);
            return knoxAuditPolicy.dumpLogFile(from, to, null, pfd);
        } else {
            logger.log(ReportLogger.debugLevel, AuditLogExporter.class, "Audit log service is not enabled");
            return false;
        }
    }

    /**
     * Only records disabling on each wrapper and returns nothing; the parent wrapper is used only
     * when exportLogs is true, and here it receives checkLicense.
     */
    public void disableAllAuditLogs(boolean exportLogs) {
        if (exportLogs) {
            AuditLogWrapper knoxAuditPolicyParent = new AuditLogWrapper(context, checkLicense, true);
            knoxAuditPolicyParent.logDisableAuditLog();
        }

        AuditLogWrapper knoxAuditPolicy = new AuditLogWrapper(context, checkLicense, false);
        knoxAuditPolicy.logDisableAuditLog();
    }

    public boolean disableAuditLogs(boolean exportLogs) {
        // Starts true so that, when exportLogs is false, the result rests only on the regular log
        // being disabled.
        boolean isAuditDisabledParent = true;
        if (exportLogs) {
            AuditLogWrapper knoxAuditPolicyParent = new AuditLogWrapper(context, false, true);
            isAuditDisabledParent = knoxAuditPolicyParent.disableAuditLog();
        }
        AuditLogWrapper knoxAuditPolicy = new AuditLogWrapper(context, checkLicense, false);
        // Both disables run before combining, so a failed parent disable still lets the regular
        // one run; the result is true only if both succeed.
        boolean isAuditDisabled = knoxAuditPolicy.disableAuditLog();
        return isAuditDisabled && isAuditDisabledParent;
    }

}
