package logging;

/**
 * Receives audit events by level. Each call carries the severity, whether the audited operation
 * succeeded overall, and the message.
 */
public interface AuditListener {
    void onFlagCritical(int severity, boolean overallResult, String message);

    void onFlagCleared(int severity, boolean overallResult, String message);

    void onFlagChanged(int severity, boolean overallResult, String message);

    void onFlagWarning(int severity, boolean overallResult, String message);

    void onFlagError(int severity, boolean overallResult, String message);
}
