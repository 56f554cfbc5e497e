package com.garrobex.ema.service.core.enrollment;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

// Thrown when sending the device info fails
public class SendDeviceInfoException extends ServiceException {
    /**
     * Always uses the same error code and an empty argument array, whatever the message.
     */
    public SendDeviceInfoException(String message) {
        super(ErrorCode.ERROR_SEND_DEVICE_INFO, message, new String[0]);
    }
}
