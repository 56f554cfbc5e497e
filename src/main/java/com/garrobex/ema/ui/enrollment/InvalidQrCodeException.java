/*
 * Signals unusable QR data, always with ERROR_QR_CODE_INVALID_DATA and the caller's internal
 * message.
 */
package com.garrobex.ema.ui.enrollment;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

class InvalidQrCodeException extends ServiceException {
    InvalidQrCodeException(String internalMessage) {
        super(ErrorCode.ERROR_QR_CODE_INVALID_DATA, internalMessage, null);
    }
}
