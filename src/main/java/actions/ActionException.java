package actions;

/**
 * Thrown when a security event action cannot be applied.
 */
public class ActionException extends Exception {
}
