package serialization;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Thrown when data cannot be serialized or read back.
 */
public class SerializationException extends ServiceException {

    public SerializationException(String message) {
        super(ErrorCode.UNKNOWN_ERROR, message, null);
    }
}
