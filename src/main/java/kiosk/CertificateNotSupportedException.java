/*
 * Kiosk exception that always carries ERROR_CERTIFICATE_NOT_SUPPORTED alongside the caller's
 * message.
 */
package kiosk;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Certificate not supported exception.
 *
 */
public class CertificateNotSupportedException extends KioskException {

    public CertificateNotSupportedException(final String message) {
        super(ErrorCode.ERROR_CERTIFICATE_NOT_SUPPORTED, message);
    }
}
