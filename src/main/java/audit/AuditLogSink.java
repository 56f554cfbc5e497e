package audit;

import android.content.Context;

import app.knox.policy.AuditLogWrapper;

import z1.AuditListener;

/**
 * Writes the client's audit events into the Knox audit log, each level to the Knox entry of the
 * same level.
 */
public class AuditLogSink implements AuditListener {

    private static final String TAG = "UEM Client";

    private final AuditLogWrapper auditLog;

    private AuditLogSink(AuditLogWrapper auditLog) {
        this.auditLog = auditLog;
    }

    /**
     * A profile owner writes to the log of its work profile, any other admin to the device log.
     */
    public static AuditLogSink create(Context context, boolean profileOwner) {
        return new AuditLogSink(new AuditLogWrapper(context, profileOwner, false));
    }

    @Override
    public void onFlagCritical(int severity, boolean overallResult, String message) {
        auditLog.logCritical(severity, overallResult, TAG, message);
    }

    @Override
    public void onFlagCleared(int severity, boolean overallResult, String message) {
        auditLog.logAlert(severity, overallResult, TAG, message);
    }

    @Override
    public void onFlagChanged(int severity, boolean overallResult, String message) {
        auditLog.logNotice(severity, overallResult, TAG, message);
    }

    @Override
    public void onFlagWarning(int severity, boolean overallResult, String message) {
        auditLog.logWarning(severity, overallResult, TAG, message);
    }

    @Override
    public void onFlagError(int severity, boolean overallResult, String message) {
        auditLog.logError(severity, overallResult, TAG, message);
    }
}
