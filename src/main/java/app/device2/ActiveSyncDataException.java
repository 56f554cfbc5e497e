/*
 * Active-sync data failure with its own error code and a message, passing null as the last
 * constructor argument.
 */
package app.device2;

import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.ErrorCodeException;

public class ActiveSyncDataException extends ErrorCodeException {
	public ActiveSyncDataException(String message) {
		super(ErrorCode.ERROR_ACTIVE_SYNC_DATA, message, null);
	}
}
