/*
 * Process-wide singleton that forwards flag and audit events to one AuditLogWrapper, choosing a
 * log level per event type. The wrapper is built once from the first getInstance call's arguments;
 * the context and logToParent given to later calls are ignored. Audit callbacks pass their
 * severity in the flag id position of the matching flag handler.
 */
package uem;

import android.content.Context;

import app.knox.policy.AuditLogWrapper;

public final class UemClient implements flags.FlagListener, logging.AuditListener {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    protected static volatile UemClient instance;

    private final AuditLogWrapper policy;

    private UemClient(Context context, boolean logToParent) {
        // logToParent goes in as the second argument and the third is fixed at false.
        policy = new AuditLogWrapper(context, logToParent, false);
    }

    public static UemClient getInstance(Context context, boolean logToParent) {
        if (instance == null) {
            synchronized (UemClient.class) {
                if (instance == null) {
                    instance = new UemClient(context, logToParent);
                }
            }
        }
        return instance;
    }

    /**
     * This fixed name is sent with every log call as the client name.
     */
    public String getClientName() {
        return "UEM Client";
    }

    /**
     * Level per event: set logs critical, unset logs warning, cleared logs alert, reset logs error.
     */
    @Override
    public void onFlagSet(int flagId, boolean flagValue, String flagMsg) {
        policy.logCritical(flagId, flagValue, getClientName(), flagMsg);
    }

    @Override
    public void onFlagRemoved(int flagId, boolean flagValue, String flagMsg) {
        policy.logWarning(flagId, flagValue, getClientName(), flagMsg);
    }

    @Override
    public void onFlagCleared(int flagId, boolean flagValue, String flagMsg) {
        policy.logAlert(flagId, flagValue, getClientName(), flagMsg);
    }

    @Override
    public void onFlagReset(int flagId, boolean flagValue, String flagMsg) {
        policy.logError(flagId, flagValue, getClientName(), flagMsg);
    }

    @Override
    public void onFlagChanged(int flagId, final boolean flagValue, final String flagMsg) {
        // A change to true logs at notice level, a change to false at warning, the same level as a
        // removal.
        if (flagValue) {
            policy.logNotice(flagId, flagValue, getClientName(), flagMsg);
        } else {
            policy.logWarning(flagId, flagValue, getClientName(), flagMsg);
        }
    }

    /**
     * Audit levels without a flag event of their own log as the flag event of the same level;
     * cleared (alert) and changed (notice) are shared with the flag events.
     */
    @Override
    public void onFlagCritical(int severity, boolean overallResult, String message) {
        onFlagSet(severity, overallResult, message);
    }

    @Override
    public void onFlagWarning(int severity, boolean overallResult, String message) {
        onFlagRemoved(severity, overallResult, message);
    }

    @Override
    public void onFlagError(int severity, boolean overallResult, String message) {
        onFlagReset(severity, overallResult, message);
    }
}
