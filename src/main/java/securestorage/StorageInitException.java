/*
 * Reports a storage setup failure as an EmaException carrying ERROR_UNKNOWN, no message arguments
 * and the original cause.
 */
package securestorage;

import app.device2.EmaException;

import com.garrobex.emalib.util.ErrorCode;

public class StorageInitException extends EmaException {

    public StorageInitException(String message, Throwable cause) {
        super(ErrorCode.ERROR_UNKNOWN, message, new String[]{}, cause);
    }
}
