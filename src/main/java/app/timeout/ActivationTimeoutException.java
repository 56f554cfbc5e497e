package app.timeout;

/**
 * Thrown when activation takes longer than allowed.
 */
public class ActivationTimeoutException extends Exception {
}
