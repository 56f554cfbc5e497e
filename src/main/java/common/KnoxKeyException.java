package common;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * The Knox license key could not be obtained or decrypted.
 */
public class KnoxKeyException extends ServiceException {

    public KnoxKeyException(String message) {
        super(ErrorCode.ERROR_KNOX_LICENSE_ERROR, message, null);
    }
}
