package app.payload;

/**
 * Thrown when Knox reports an error for a payload.
 */
public class KnoxErrorException extends Exception {
}
