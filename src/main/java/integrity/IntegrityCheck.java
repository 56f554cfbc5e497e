package integrity;

import logging.ReportLogger;

/**
 * One root or tamper check. check() returns 0 when clean, else a code naming what was found, and
 * sets stage to the check's stage number; getMask() holds five bits from that stage, so
 * getMask() >> getShift() is 31 once the check has run.
 */
public abstract class IntegrityCheck {
    protected final ReportLogger logger = ReportLogger.getInstance();
    protected int stage;

    public abstract int check();

    public abstract int getMask();

    public int getShift() {
        return stage;
    }

    /**
     * The check strings are kept encoded; no decoder is held here, so they stay as they are.
     */
    protected static String decode(String encoded) {
        return encoded;
    }
}
