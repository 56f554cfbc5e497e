package errors;

/**
 * A certificate failed validation (expired, not yet valid or unreadable): its data is invalid.
 */
public class CertificateValidationException extends InvalidCertificateException {
    public CertificateValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
