package common;

/**
 * A stored value could not be decoded.
 */
@SuppressWarnings("serial")
public class DecodeException extends Exception {

    public DecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
