package app.smartcredential;

/**
 * Thrown when a smart credential cannot be validated or used.
 */
public class SmartCredentialException extends Exception {

    public SmartCredentialException(String message, Throwable cause) {
        super(message, cause);
    }
}
