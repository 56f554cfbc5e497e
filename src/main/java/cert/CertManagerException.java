package cert;

/**
 * Thrown when the certificate manager cannot complete a request. Unchecked: the credential store
 * declares no checked exceptions.
 */
public class CertManagerException extends RuntimeException {
}
