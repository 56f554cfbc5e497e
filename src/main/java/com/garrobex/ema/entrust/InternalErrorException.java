/*
 * Signals an internal failure, always under ErrorCode.ERROR_INTERNAL, keeping the triggering
 * exception as its cause.
 */
package com.garrobex.ema.entrust;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Package-private constructor, so only classes in this package can raise it; the null third
 * argument leaves that ServiceException slot empty.
 */
public final class InternalErrorException extends ServiceException {
    InternalErrorException(final String message, final Throwable cause) {
        super(ErrorCode.ERROR_INTERNAL, message, null, cause);
    }
}
