/*
 * Service failure with a caller-chosen error code; the three-argument form may set the code's
 * error value from args[0].
 */
package app.device2;

import com.garrobex.emalib.util.ErrorCode;

public class ServiceErrorException extends ServiceException {
	public ServiceErrorException(ErrorCode code, String message) {
		super(code, message, null);
	}

	public ServiceErrorException(ErrorCode code, String message, String[] args) {
		super(code, message, args);
	}
}
