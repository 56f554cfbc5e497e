package com.garrobex.emalib.util;

/**
 * SR restrictions could not be applied on the device; unchecked.
 */
public class RestrictionException extends RuntimeException {

    public RestrictionException(ErrorCode errorCode, String message) {
        super(message);
    }
}
