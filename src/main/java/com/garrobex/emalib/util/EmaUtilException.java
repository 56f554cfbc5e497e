package com.garrobex.emalib.util;

import app.device2.ServiceException;

/**
 * A client utility (payload download, communication manager) failed; reported to the server with its error
 * code like the other service exceptions.
 */
public class EmaUtilException extends ServiceException {
    public EmaUtilException(ErrorCode code, String message) {
        super(code, message, null);
    }
}
