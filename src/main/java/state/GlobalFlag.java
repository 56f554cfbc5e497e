/*
 * Holds one process-wide boolean, false at start; both accessors lock on the class.
 */
package state;

/**
 * Keeps a global flag.
 */
public class GlobalFlag {

    private static boolean value = false;

    public static synchronized void set(final boolean newValue) {
        value = newValue;
    }

    public static synchronized boolean get() {
        return value;
    }
}
