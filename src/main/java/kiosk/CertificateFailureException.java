/*
 * Kiosk exception for certificate failures; both constructors leave the code at the default
 * ERROR_CERTIFICATE.
 */
package kiosk;

public class CertificateFailureException extends KioskException {
    public CertificateFailureException(final String message) {
        super(message);
    }

    public CertificateFailureException(String message, Throwable cause) {
        super(message, cause);
    }


}
