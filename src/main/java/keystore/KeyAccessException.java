package keystore;

/**
 * A key or certificate could not be read from its key store.
 */
public class KeyAccessException extends Exception {
    public KeyAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
