package state;

/**
 * Told whether the Good (GD) activation has completed on this device; nothing reads it, so it is
 * not kept.
 */
public class GoodActivationState {

    public static synchronized void setActivated(final boolean newValue) {
    }
}
