package app.device2;

/**
 * Thrown when the server cannot serve the request right now.
 */
public class ServiceUnavailableException extends Exception {
}
