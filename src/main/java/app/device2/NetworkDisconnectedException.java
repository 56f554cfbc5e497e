/*
 * Network-disconnected error; a non-empty args array sets the code's error value from its first
 * entry.
 */
package app.device2;

import com.garrobex.emalib.util.ErrorCode;

public class NetworkDisconnectedException extends ServiceException {
	public NetworkDisconnectedException(String message, String[] args) {
		super(ErrorCode.ERROR_NETWORK_DISCONNECTED, message, args);
	}
}
