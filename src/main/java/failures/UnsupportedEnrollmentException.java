package failures;

import com.garrobex.emalib.util.ErrorCode;

import core.EnrollmentException;

/**
 * The device cannot enroll in the requested way (e.g. with an EMA certificate).
 */
public class UnsupportedEnrollmentException extends EnrollmentException {

    public UnsupportedEnrollmentException(String message) {
        super(ErrorCode.ERROR_CERTIFICATE_NOT_SUPPORTED, message, new String[0]);
    }
}
