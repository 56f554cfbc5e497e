package app.config;

/**
 * Thrown when the activation configuration cannot be applied.
 */
public class ActivationConfigException extends Exception {
}
