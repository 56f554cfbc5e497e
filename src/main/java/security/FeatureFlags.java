package security;

/**
 * Whether the client enforces its managed features; switched on once enrollment cleanup is done.
 */
public final class FeatureFlags {
    private static volatile boolean enforced;

    private FeatureFlags() {
    }

    public static void setEnforced(boolean value) {
        enforced = value;
    }
}
