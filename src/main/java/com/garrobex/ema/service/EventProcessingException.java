/*
 * A ServiceException fixed to the event-processing error code, built from a message with null as
 * its third argument.
 */
package com.garrobex.ema.service;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

public class EventProcessingException extends ServiceException {
    public EventProcessingException(String message) {
        super(ErrorCode.ERROR_DO_EVENT_PROCESSING, message, null);
    }
}
