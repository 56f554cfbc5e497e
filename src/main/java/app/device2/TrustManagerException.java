package app.device2;

/**
 * The trust managers for a TLS connection could not be created.
 */
@SuppressWarnings("serial")
public class TrustManagerException extends Exception {

    public TrustManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
