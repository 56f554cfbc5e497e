/*
 * Service error for configuration failures; both public constructors use the unknown-error code,
 * while subclasses may supply their own code, and every form passes an empty argument array.
 */
package app.config;

import com.garrobex.emalib.util.ErrorCode;

import app.device2.ServiceException;

public class ConfigException extends ServiceException {
    public ConfigException(String message) {
        super(ErrorCode.UNKNOWN_ERROR, message, new String[0]);
    }

    public ConfigException(String message, Throwable e) {
        super(ErrorCode.UNKNOWN_ERROR, message, new String[0], e);
    }

    /** For the configuration errors that carry their own code. */
    protected ConfigException(ErrorCode code, String message, Throwable e) {
        super(code, message, new String[0], e);
    }
}
