package features;

/**
 * Process-wide state flags raised by platform events.
 */
public final class Features {
    private static volatile boolean afwProfileCreated;

    private Features() {
    }

    /**
     * Records whether the AFW managed profile has been created.
     */
    public static void setAfwProfileCreated(boolean created) {
        afwProfileCreated = created;
    }
}
