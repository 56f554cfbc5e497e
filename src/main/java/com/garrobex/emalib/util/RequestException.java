package com.garrobex.emalib.util;

/**
 * A request to the management server was answered with an error.
 */
@SuppressWarnings("serial")
public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
