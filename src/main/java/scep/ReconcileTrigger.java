package scep;

/**
 * The reason a SCEP reconciliation was triggered.
 *
 */
public enum ReconcileTrigger {
    /**
     * Reconciliation without a specific trigger.
     */
    NO_SPECIFIC_TRIGGER,

    /**
     * Reconciliation triggered by the user.
     */
    USER_TRIGGER,

    /**
     * Reconciliation triggered by an OS upgrade.
     */
    OS_UPGRADE_TRIGGER,
}
