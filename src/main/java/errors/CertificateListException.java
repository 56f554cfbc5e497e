package errors;

/**
 * The installed certificates could not be listed.
 */
public class CertificateListException extends Exception {
    public CertificateListException(String message) {
        super(message);
    }
}
