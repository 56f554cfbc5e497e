/*
 * EmaException, not ServiceException, fixed to ErrorCode.ERROR_INVALID_URL with null details.
 */
package app.device2;

import com.garrobex.emalib.util.ErrorCode;

public final class InvalidUrlException extends EmaException {
    public InvalidUrlException(String message) {
        super(ErrorCode.ERROR_INVALID_URL, message, null);
    }
}
