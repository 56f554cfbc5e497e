package errors;

/**
 * The certificate is not supported on this device or platform.
 */
public class NotSupportedException extends CertInstallException {
    public NotSupportedException(String message) {
        super(message);
    }
}
