/*
 * Concrete EmaException for general failures. The message-only constructor uses
 * ErrorCode.UNKNOWN_ERROR, and both constructors pass an empty, not null, details array.
 */
package app.device2;

import com.garrobex.emalib.util.ErrorCode;

public class GeneralException extends EmaException {
    public GeneralException(ErrorCode errorCode, String message) {
        super(errorCode, message, new String[0]);
    }

    public GeneralException(String message) {
        super(ErrorCode.UNKNOWN_ERROR, message, new String[0]);
    }
}
