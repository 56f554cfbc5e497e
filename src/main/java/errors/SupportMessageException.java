package errors;

/**
 * The organization's support messages could not be passed on to the device.
 */
public class SupportMessageException extends Exception {

    public SupportMessageException(String message) {
        super(message);
    }
}
