package errors;

/**
 * The key store could not be opened or read.
 */
public class KeyStoreAccessException extends Exception {
    public KeyStoreAccessException(String message) {
        super(message);
    }
}
