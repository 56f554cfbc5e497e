package app.enrollment;

/**
 * Thrown when items cannot be stored in or read from the key store.
 */
public class KeystoreException extends Exception {

    public KeystoreException(String message) {
        super(message);
    }
}
