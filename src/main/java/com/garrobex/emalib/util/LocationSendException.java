package com.garrobex.emalib.util;

/**
 * A location could not be sent to the management server.
 */
public class LocationSendException extends UtilException {

    public enum ErrorCode {
        GENERIC_ERROR
    }

    public LocationSendException(ErrorCode errorCode, String message) {
        super(errorCode + ": " + message, null);
    }
}
