package app.device2;

/**
 * Thrown when a key from the server is not in the expected format.
 */
public class KeyFormatException extends Exception {
}
