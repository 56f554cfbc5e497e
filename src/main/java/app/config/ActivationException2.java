/*
 * Service error for a failed device-admin activation, carrying that error code, the caller's
 * message and no arguments.
 */
package app.config;

import com.garrobex.emalib.util.ErrorCode;

import app.device2.ServiceException;

public class ActivationException2 extends ServiceException {
    public ActivationException2(String message) {
        super(ErrorCode.ERROR_DEVICE_ADMIN_ACTIVATION_ERROR, message, new String[0]);
    }
}
