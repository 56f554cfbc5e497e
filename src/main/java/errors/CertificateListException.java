package errors;

import credential.CredentialStoreException;

/**
 * The installed certificates could not be listed; a CredentialStore failure.
 */
public class CertificateListException extends CredentialStoreException {
    public CertificateListException(String message) {
        super(message);
    }
}
