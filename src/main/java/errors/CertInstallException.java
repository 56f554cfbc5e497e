package errors;

/**
 * A certificate of a profile could not be installed or removed.
 */
public class CertInstallException extends Exception {
    public CertInstallException(String message) {
        super(message);
    }

    public CertInstallException(String message, Throwable cause) {
        super(message, cause);
    }
}
