package credential;

/**
 * A credential store could not read, write or remove an entry; a kind of certificate install failure.
 */
@SuppressWarnings("serial")
public class CredentialStoreException extends errors.CertInstallException {
    public CredentialStoreException(String message) {
        super(message);
    }

    public CredentialStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
