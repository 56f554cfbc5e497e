/*
 * Parameter failure reported under the unknown error code with empty args; protected constructors
 * limit creation to this package and subclasses.
 */
package app.device2;

import com.garrobex.emalib.util.ErrorCode;

public class ParameterException extends ServiceException {
	protected ParameterException(String message) {
		super(ErrorCode.UNKNOWN_ERROR, message, new String[0]);
	}

	protected ParameterException(String message, Exception e) {
		super(ErrorCode.UNKNOWN_ERROR, message, new String[0], e);
	}
}
