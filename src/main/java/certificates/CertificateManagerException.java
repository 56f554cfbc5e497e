package certificates;

/**
 * A certificate or key could not be read from the device's certificate manager.
 */
public class CertificateManagerException extends Exception {

    public CertificateManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
