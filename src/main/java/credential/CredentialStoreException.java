package credential;

/**
 * A credential store could not read, write or remove an entry.
 */
@SuppressWarnings("serial")
public class CredentialStoreException extends Exception {
    public CredentialStoreException(String message) {
        super(message);
    }

    public CredentialStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
