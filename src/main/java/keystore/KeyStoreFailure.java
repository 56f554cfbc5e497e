/*
 * Wraps key store errors as a manager exception that carries the private-data error code, an empty
 * argument array and, optionally, a cause.
 */
package keystore;

import com.garrobex.emalib.util.ErrorCode;

@SuppressWarnings("serial")
public class KeyStoreFailure extends KeyStoreManagerException {

	public KeyStoreFailure(String message) {
		super(ErrorCode.ERROR_PRIVATE_DATA, message, new String[0]);
	}
	
	public KeyStoreFailure(String message, Throwable cause) {
		super(ErrorCode.ERROR_PRIVATE_DATA, message, new String[0], cause);
	}
}
