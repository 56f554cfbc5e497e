package app.device2;

/**
 * Thrown when activation with the server fails.
 */
public class ActivationFailureException extends Exception {
}
