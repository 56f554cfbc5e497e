package app.security;

import logging.ReportLogger;

/**
 * Applies the device's Common Criteria (CC) mode and reports whether the device supports it and has it on.
 */
public abstract class CcModeHandler {

    protected final ReportLogger logger = ReportLogger.getInstance();

    public abstract void applyCcMode(boolean enableCcMode);

    public abstract boolean isCcModeSupported();

    public abstract boolean isCcModeOn();
}
