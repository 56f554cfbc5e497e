package errors;

/**
 * The certificate store needs the user's password before it can be used.
 */
public class PasswordRequiredException extends Exception {
    public PasswordRequiredException(String message) {
        super(message);
    }
}
