package com.garrobex.emalib.util;

/**
 * A failed exchange with the management server's MDM interface: a server error, so callers that
 * handle ServerException (such as the command poll) handle it too, with the server's reason when known.
 */
public class MdmException extends ServerException {

    public MdmException(ErrorCode errorCode, Reason reason, String message) {
        super(errorCode, reason, message);
    }
}
