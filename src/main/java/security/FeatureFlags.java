package security;

/**
 * Whether the client enforces its managed features; switched on once enrollment cleanup is done.
 * Nothing reads the switch, so it is not kept.
 */
public final class FeatureFlags {
    public static void setEnforced(boolean value) {
    }
}
