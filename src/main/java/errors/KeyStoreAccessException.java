package errors;

/**
 * The key store could not be opened or read; a CertificateStoreException.
 */
public class KeyStoreAccessException extends CertificateStoreException {
    public KeyStoreAccessException(String message) {
        super(message);
    }
}
