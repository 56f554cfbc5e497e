package errors;

/**
 * A Knox licence key request could not be written as JSON, or its response could not be read.
 */
public class KnoxJsonException extends Exception {

    public KnoxJsonException(String message) {
        super(message);
    }

    public KnoxJsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
