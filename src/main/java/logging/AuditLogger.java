/*
 * Forwards audit events to a single listener set through setListener, with dispatch routing each
 * event by a level string. Each callback maps to one level, except onFlagChanged, which picks
 * notice on success and error on failure. When no listener is set, an event only produces a
 * verbose entry in the report log. This includes the start event raised inside the first
 * getInstance call, which comes before any caller can set a listener.
 */
package logging;

/**
 * Dispatches audit events to the configured audit listener by level.
 */
public final class AuditLogger implements AuditListener {
    /** The instance of this singleton class. */
    protected static volatile AuditLogger instance;
    private AuditListener listener;

    private AuditLogger() {
    }

    /**
     * Gets the instance of this singleton class, creating it on first use.
     *
     * @return the instance of the audit logger class.
     */
    public static AuditLogger getInstance() {
        // Double-checked locking. The volatile field makes sure a thread that sees a non-null
        // instance also sees it fully constructed.
        if (instance == null) {
            synchronized (AuditLogger.class) {
                if (instance == null) {
                    instance = new AuditLogger();

                    // The listener is still null here, so this start event reaches only the report
                    // log.
                    instance.onFlagCleared(1, true,
                            "Auditing started.");
                }
            }
        }

        return instance;
    }

    /**
     * Maps each level to a listener callback. Alert goes to onFlagCleared and notice goes to
     * onFlagChanged, so a cleared event sent with overallResult false still arrives as cleared.
     */
    private void dispatch(String level, int severity, boolean overallResult, String message) {
        if (this.listener != null) {
            switch(level) {

                case "audit.level.warning":
                    this.listener.onFlagWarning(severity, overallResult, message);
                    break;
                case "audit.level.critical":
                    this.listener.onFlagCritical(severity, overallResult, message);
                    break;
                case "audit.level.alert":
                    this.listener.onFlagCleared(severity, overallResult, message);
                    break;
                case "audit.level.notice":
                    this.listener.onFlagChanged(severity, overallResult, message);
                    break;
                case "audit.level.error":
                    this.listener.onFlagError(severity, overallResult, message);
                    break;
                // Levels outside the five cases are not delivered; they are only logged at verbose
                // level.
                default:
                    ReportLogger.getInstance().logMessage(ReportLogger.verboseLevel,
                            AuditLogger.class, level + " not found");
                    break;
            }
        } else {
            ReportLogger.getInstance().logMessage(ReportLogger.verboseLevel,
                    AuditLogger.class, "Internal audit logger not set.");
        }
    }

    /**
     * Allows the user of the auditing feature to set the audit listener.
     *
     * @param auditListener The listener.
     */
    public void setListener(AuditListener auditListener) {
        // Replaces any earlier listener. Passing null stops delivery.
        this.listener = auditListener;
    }

    @Override
    public void onFlagCritical(int severity, boolean overallResult, String message) {
        dispatch("audit.level.critical", severity, overallResult, message);
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();

            // The stop event is sent through the static instance after super.finalize. Any
            // Throwable along the way is logged at error level and not rethrown.
            if (instance != null) {
                instance.onFlagCleared(1, true,
                        "Auditing stopped.");
            }
        } catch (Throwable throwable) {
            ReportLogger.getInstance().logMessage(ReportLogger.errorLevel,
                    AuditLogger.class, "Unable to clean-stop auditing feature.");
        }
    }

    @Override
    public void onFlagCleared(int severity, boolean overallResult, String message) {
        dispatch("audit.level.alert", severity, overallResult, message);
    }

    @Override
    public void onFlagChanged(int severity, boolean overallResult, String message) {
        // Example: onFlagChanged(2, false, msg) dispatches at error level, so the listener's
        // onFlagError is called, not its onFlagChanged.
        String path = overallResult ?
                "audit.level.notice" : "audit.level.error";
        dispatch(path, severity, overallResult, message);
    }

    @Override
    public void onFlagWarning(int severity, boolean overallResult, String message) {
        dispatch("audit.level.warning", severity, overallResult, message);
    }

    @Override
    public void onFlagError(int severity, boolean overallResult, String message) {
        dispatch("audit.level.error", severity, overallResult, message);
    }
}
