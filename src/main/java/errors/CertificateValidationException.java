package errors;

/**
 * A certificate failed validation (expired, not yet valid or unreadable).
 */
public class CertificateValidationException extends Exception {
    public CertificateValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
