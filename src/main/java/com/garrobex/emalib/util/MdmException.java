package com.garrobex.emalib.util;

/**
 * A failed exchange with the management server's MDM interface: a server error, so callers that
 * handle ServerException (such as the command poll) handle it too.
 */
public class MdmException extends ServerException {

    public MdmException(String message) {
        super(Reason.SERVER_ERROR, message);
    }
}
