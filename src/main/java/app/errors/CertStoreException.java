package app.errors;

/**
 * Thrown when the certificate store cannot be read or written. Unchecked: the credential store
 * declares no checked exceptions.
 */
public class CertStoreException extends RuntimeException {
}
