package kiosk;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Every kiosk failure carries an ErrorCode. The constructors without a code default to
 * ERROR_CERTIFICATE. These are the certificate install failures (errors.CertInstallException) of a kind.
 */
public class KioskException extends errors.CertInstallException {
    /**
     * Creates an exception with the given error code.
     *
     * @param errorCode error code
     * @param message   error message
     */
    public KioskException(ErrorCode errorCode, String message) {
        super(errorCode, message, null);
    }

    /**
     * Creates an exception with the given error code and cause.
     *
     * @param errorCode error code
     * @param message   error message
     * @param cause     underlying cause
     */
    public KioskException(ErrorCode errorCode, String message,Throwable cause) {
        super(errorCode, message, cause);
    }

    /**
     * With no explicit code the error is ERROR_CERTIFICATE, as in the cause variant below.
     */
    public KioskException(String message) {
        super(ErrorCode.ERROR_CERTIFICATE, message, null);
    }

    public KioskException(String message, Throwable cause) {
        super(ErrorCode.ERROR_CERTIFICATE, message, cause);
    }
}
