package credential;

/**
 * A credential store could not read, write or remove an entry; a kind of key access failure.
 */
@SuppressWarnings("serial")
public class CredentialStoreException extends keystore.KeyAccessException {
    public CredentialStoreException(String message) {
        super(message, null);
    }

    public CredentialStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
