/*
 * Generic failure under the unknown error code, with or without a cause, and always with empty
 * args, so no error value is set.
 */
package app.device2;

import com.garrobex.emalib.util.ErrorCode;

public class UnknownErrorException extends ServiceException {

	public UnknownErrorException(String message) {
		super(ErrorCode.UNKNOWN_ERROR, message, new String[0]);
	}

	public UnknownErrorException(String message, Throwable e) {
		super(ErrorCode.UNKNOWN_ERROR, message, new String[0], e);
	}
}
