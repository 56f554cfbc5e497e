package com.garrobex.emalib.util;

/**
 * A failure in one of the client's utility operations (such as collecting or packaging data to send).
 */
public class UtilException extends RuntimeException {

    public UtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
