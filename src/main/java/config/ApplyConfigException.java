/*
 * Signals a failure to apply configuration, with ErrorCode.ERROR_APPLYING_CONFIG, an empty
 * argument array and an optional cause.
 */
package config;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

public class ApplyConfigException extends ServiceException {
    public ApplyConfigException(String msg) {
        super(ErrorCode.ERROR_APPLYING_CONFIG, msg, new String[0]);
    }
    public ApplyConfigException(String msg, Throwable cause) {
        super(ErrorCode.ERROR_APPLYING_CONFIG, msg, new String[0], cause);
    }

}
