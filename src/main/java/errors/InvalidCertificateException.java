package errors;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * The client certificate is missing or unusable; carries ERROR_CERTIFICATE.
 */
public class InvalidCertificateException extends ServiceException {
    public InvalidCertificateException(String message) {
        super(ErrorCode.ERROR_CERTIFICATE, message, new String[0]);
    }

    public InvalidCertificateException(String message, Throwable cause) {
        super(ErrorCode.ERROR_CERTIFICATE, message, new String[0], cause);
    }
}
