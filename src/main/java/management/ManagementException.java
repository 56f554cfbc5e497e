package management;

/**
 * A management call on the device (such as granting certificate access) failed; a kind of
 * credential store failure (errors.CertificateStoreException).
 */
public class ManagementException extends errors.CertificateStoreException {
    public ManagementException(String message) {
        super(message);
    }
}
