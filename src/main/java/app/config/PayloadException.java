/*
 * Service error coded as unknown error, with the given message and no arguments.
 */
package app.config;

import com.garrobex.emalib.util.ErrorCode;

import app.device2.ServiceException;

public class PayloadException extends ServiceException {
    public PayloadException(String message) {
        super(ErrorCode.UNKNOWN_ERROR, message, new String[0]);
    }
}
