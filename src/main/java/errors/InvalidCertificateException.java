package errors;

import com.garrobex.emalib.util.ErrorCode;

/**
 * The client certificate is missing or unusable; carries ERROR_CERTIFICATE. A kind of certificate
 * install failure.
 */
public class InvalidCertificateException extends CertInstallException {
    public InvalidCertificateException(String message) {
        super(ErrorCode.ERROR_CERTIFICATE, message, null);
    }

    public InvalidCertificateException(String message, Throwable cause) {
        super(ErrorCode.ERROR_CERTIFICATE, message, cause);
    }
}
