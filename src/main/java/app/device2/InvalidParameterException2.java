/*
 * ServiceException fixed to ErrorCode.ERROR_INVALID_PARAMETERS, with null details.
 */
package app.device2;

import com.garrobex.emalib.util.ErrorCode;

public final class InvalidParameterException2 extends ServiceException {
    public InvalidParameterException2(String message) {
        super(ErrorCode.ERROR_INVALID_PARAMETERS, message, null);
    }
}
