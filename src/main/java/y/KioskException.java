package y;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Every kiosk failure carries an ErrorCode. The constructors without a code default to
 * ERROR_CERTIFICATE.
 */
public class KioskException extends ServiceException {
    /**
     * Creates an exception with the given error code.
     *
     * @param errorCode error code
     * @param message   error message
     */
    public KioskException(ErrorCode errorCode, String message) {
        // An empty array is passed, so no extra string arguments reach the parent.
        super(errorCode, message,new String[0]);
    }

    /**
     * Creates an exception with the given error code and cause.
     *
     * @param errorCode error code
     * @param message   error message
     * @param cause     underlying cause
     */
    public KioskException(ErrorCode errorCode, String message,Throwable cause) {
        super(errorCode, message, new String[0], cause);
    }

    /**
     * With no explicit code the error is ERROR_CERTIFICATE, as in the cause variant below.
     */
    public KioskException(String message) {
        super(ErrorCode.ERROR_CERTIFICATE, message,new String[0]);
    }

    public KioskException(String message, Throwable cause) {
        super(ErrorCode.ERROR_CERTIFICATE, message, new String[0], cause);
    }
}
