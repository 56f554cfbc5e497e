package y;

/**
 * A certificate could not be installed; the key store failure is kept as the cause.
 */
public class CertificateInstallException extends KioskException {
    public CertificateInstallException(String message, Throwable cause) {
        super(message, cause);
    }
}
