package core;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Enrollment with the management server failed; carries the server's error code and arguments.
 */
public class EnrollmentException extends ServiceException {

    public EnrollmentException(ErrorCode errorCode, String message, String[] args) {
        super(errorCode, message, args);
    }

    public EnrollmentException(String message) {
        super(ErrorCode.ERROR_ENROLL_CERTIFICATE, message, new String[0]);
    }

    public EnrollmentException(String message, Throwable cause) {
        super(ErrorCode.ERROR_ENROLL_CERTIFICATE, message, new String[0], cause);
    }
}
