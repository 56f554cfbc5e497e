package core;

/**
 * Handles the device mode (Knox or Android) that the activation type runs in.
 */
public interface ModeHandler {
}
