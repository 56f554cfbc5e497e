package state;

/**
 * Keeps whether the Good (GD) activation has completed on this device.
 */
public class GoodActivationState {

    private static boolean activated = false;

    public static synchronized void setActivated(final boolean newValue) {
        activated = newValue;
    }
}
