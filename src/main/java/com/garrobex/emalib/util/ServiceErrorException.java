/*
 * Carries an ErrorType category alongside the ServiceException error code and message, so handlers
 * can branch on type. The constructors without an explicit code use ERROR_MDM_ERROR, every
 * constructor passes an empty string array to the superclass, and the last one also keeps the
 * underlying cause.
 */
package com.garrobex.emalib.util;

import app.device2.ServiceException;

public class ServiceErrorException extends ServiceException {

    public enum ErrorType {
        GENERIC_ERROR,
        SERVER_ERROR,
        PERIMETER_GONE,
        REQUEST_FORBIDDEN,
        REQUEST_UNAUTHORIZED,
        SERVER_BUSY,
        BDMI_SECURITY_ERROR,
    }

    public final ErrorType type;

    public ServiceErrorException(ErrorCode errorCode, ErrorType type, String message) {
        super(errorCode, message, new String[0]);
        this.type = type;
    }

    public ServiceErrorException(ErrorType type, String message) {
        super(ErrorCode.ERROR_MDM_ERROR, message, new String[0]);
        this.type = type;
    }

    public ServiceErrorException(ErrorType type, String message, Throwable cause) {
        super(ErrorCode.ERROR_MDM_ERROR, message, new String[0], cause);
        this.type = type;
    }

}
