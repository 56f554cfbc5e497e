package app.security;

import z1.ReportLogger;

/**
 * Applies the device's ObriZo (Common Criteria) mode and reports whether the device supports it and has it on.
 */
public abstract class ObriZoHandler {

    protected final ReportLogger logger = ReportLogger.getInstance();

    public abstract void applyObriZo(boolean enableObriZo);

    public abstract boolean isObriZoSupported();

    public abstract boolean isObriZoOn();
}
