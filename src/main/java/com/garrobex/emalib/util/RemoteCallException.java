package com.garrobex.emalib.util;

/**
 * A call to a remote (server or bound service) endpoint failed.
 */
public class RemoteCallException extends Exception {

    public RemoteCallException(String message) {
        super(message);
    }
}
