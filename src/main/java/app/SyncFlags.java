package app;

/**
 * Flags raised while the server's supplemental enrolment info is processed. A pending sync marks
 * that a Google user id or an AFW domain type arrived for an AFW or Knox managed device; nothing
 * reads it, so it is not kept.
 */
public class SyncFlags {
    public void setPendingSync(boolean pendingSync) {
    }
}
