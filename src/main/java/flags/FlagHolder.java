/*
 * Holds one process-wide boolean flag, which stays false until setEnabled changes it.
 */
package flags;

public class FlagHolder {
    private static boolean enabled = false;

    public static void setEnabled(boolean e) {
        enabled = e;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
