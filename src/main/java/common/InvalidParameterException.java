package common;

/**
 * A parameter of a request is missing or invalid.
 */
public class InvalidParameterException extends Exception {
    public InvalidParameterException(String message) {
        super(message);
    }
}
