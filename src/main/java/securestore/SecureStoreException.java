package securestore;

/**
 * A secret could not be read from or written to the secure store.
 */
public class SecureStoreException extends Exception {
    public SecureStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
