package errors;

/**
 * A certificate could not be installed in the key store.
 */
public class CertificateInstallException extends Exception {
}
