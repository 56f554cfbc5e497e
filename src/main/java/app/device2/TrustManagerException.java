package app.device2;

/**
 * The trust managers for a TLS connection could not be created, so neither can the HTTP client.
 */
@SuppressWarnings("serial")
public class TrustManagerException extends HttpClientException {

    public TrustManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
