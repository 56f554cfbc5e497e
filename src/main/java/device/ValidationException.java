package device;

/**
 * A profile value is missing or has the wrong form.
 */
@SuppressWarnings("serial")
public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
