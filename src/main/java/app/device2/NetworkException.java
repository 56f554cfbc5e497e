/*
 * General network error, with or without a cause, built through NetworkBaseException's empty-args
 * constructors.
 */
package app.device2;

import com.garrobex.emalib.util.ErrorCode;

public class NetworkException extends NetworkBaseException {
	public NetworkException(String message) {
		super(ErrorCode.ERROR_NETWORK_GENERAL, message);
	}

	public NetworkException(String message, Throwable e) {
		super(ErrorCode.ERROR_NETWORK_GENERAL, message, e);
	}

}
