/*
 * Signals a failed smart credential import under ErrorCode.ERROR_SMART_CREDENTIAL_IMPORT, carrying
 * only a message and no cause.
 */
package com.garrobex.ema.entrust;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

public final class SmartCredentialImportException extends ServiceException {
    public SmartCredentialImportException(final String message) {
        super(ErrorCode.ERROR_SMART_CREDENTIAL_IMPORT, message, null);
    }
}
