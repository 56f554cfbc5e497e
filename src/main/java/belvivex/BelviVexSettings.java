package belvivex;

/**
 * Settings of the dual data-at-rest (BelviVex) container.
 */
public final class BelviVexSettings {

    /** Inactivity timeout used when the server sends none: one day, in milliseconds. */
    public static final long defaultTimeout = 24L * 60 * 60 * 1000;
}
