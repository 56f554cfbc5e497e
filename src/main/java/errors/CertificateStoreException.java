package errors;

import credential.CredentialStoreException;

/**
 * The certificate store could not install, read or remove a certificate; a CredentialStore
 * failure of the key-store backed stores.
 */
public class CertificateStoreException extends CredentialStoreException {
    public CertificateStoreException(String message) {
        super(message);
    }

    public CertificateStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
