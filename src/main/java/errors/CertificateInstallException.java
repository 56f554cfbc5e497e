package errors;

/**
 * A certificate could not be installed in the key store; a CertificateStoreException that the
 * installer passes on without rolling back.
 */
public class CertificateInstallException extends CertificateStoreException {
    public CertificateInstallException(String message) {
        super(message);
    }
}
