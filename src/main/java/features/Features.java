package features;

/**
 * Process-wide state flags raised by platform events.
 */
public final class Features {
    /**
     * Told whether the AFW managed profile has been created; nothing reads it, so it is not kept.
     */
    public static void setAfwProfileCreated(boolean created) {
    }
}
