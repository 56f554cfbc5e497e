package com.garrobex.emalib.util;

import app.device2.ServiceException;

/**
 * A call to a remote (server or bound service) endpoint failed.
 */
public class RemoteCallException extends ServiceException {

    public RemoteCallException(String message) {
        super(ErrorCode.ERROR_NETWORK_GENERAL, message, null);
    }
}
