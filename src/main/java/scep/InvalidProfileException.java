package scep;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * A SCEP (CA) profile lacks a required value or asks for something that is not supported; it is
 * reported as a SCEP configuration error.
 */
@SuppressWarnings("serial")
public class InvalidProfileException extends ServiceException {
    public InvalidProfileException(String message) {
        super(ErrorCode.ERROR_SCEP_CONFIGURATION, message, new String[0]);
    }

    public InvalidProfileException(String message, Throwable cause) {
        super(ErrorCode.ERROR_SCEP_CONFIGURATION, message, new String[0], cause);
    }
}
