package com.garrobex.emalib.util;

/**
 * SR restrictions could not be applied on the device; unchecked, carrying the error code reported to the server.
 */
public class RestrictionException extends RuntimeException {
    public final ErrorCode errorCode;

    public RestrictionException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
