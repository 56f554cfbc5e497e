/*
 * Service exception with the UNKNOWN_ERROR code, the given message, and no arguments or cause.
 */
package app.config;

import com.garrobex.emalib.util.ErrorCode;

public class UnknownErrorException extends app.device2.ServiceException {

    public UnknownErrorException(String message) {
        super(ErrorCode.UNKNOWN_ERROR, message, new String[0]);
    }

}
