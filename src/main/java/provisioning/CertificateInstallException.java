package provisioning;

/**
 * A certificate could not be installed in the work profile.
 */
public class CertificateInstallException extends Exception {
    public CertificateInstallException(String message) {
        super(message);
    }

    public CertificateInstallException(String message, Throwable cause) {
        super(message, cause);
    }
}
