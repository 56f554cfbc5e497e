package certstore;

/**
 * The platform certificate store could not be read or written.
 */
@SuppressWarnings("serial")
public class CertificateStoreException extends Exception {
}
