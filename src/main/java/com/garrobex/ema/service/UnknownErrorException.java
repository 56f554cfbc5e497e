/*
 * Wraps a message in an EmaException that carries ErrorCode.UNKNOWN_ERROR and no cause.
 */
package com.garrobex.ema.service;

import app.device2.EmaException;

import com.garrobex.emalib.util.ErrorCode;

final class UnknownErrorException extends EmaException {
    UnknownErrorException(final String message) {
        super(ErrorCode.UNKNOWN_ERROR, message, null);
    }
}
