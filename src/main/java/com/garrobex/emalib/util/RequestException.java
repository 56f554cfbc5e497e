package com.garrobex.emalib.util;

/**
 * A request to the management server was answered with an error; ServerException (and MdmException) are
 * of this kind.
 */
@SuppressWarnings("serial")
public class RequestException extends common.OperationException {
    public RequestException(String message) {
        super(message);
    }
}
