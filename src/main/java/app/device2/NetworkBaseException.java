/*
 * Base for network failures that fixes args to an empty array, so no error value is ever set on
 * the code.
 */
package app.device2;

import com.garrobex.emalib.util.ErrorCode;

public abstract class NetworkBaseException extends ServiceException {
	public NetworkBaseException(ErrorCode code, String message) {
		super(code, message, new String[0]);
	}

	public NetworkBaseException(ErrorCode code, String message,
			Throwable e) {
		super(code, message, new String[0], e);
	}
}
