/*
 * Reports PIM failures as a ServiceException with ErrorCode.UNKNOWN_ERROR and an empty argument
 * array. The second constructor also keeps the underlying cause.
 */
package com.garrobex.ema.service.platform.common.pim;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * General exception used in the PIM service
 */
public class PimException extends ServiceException {
    public PimException(final String moreInfo) {
        super(ErrorCode.UNKNOWN_ERROR, moreInfo, new String[0]);
    }
    public PimException(final String devMessage, final Throwable throwable){
        super(ErrorCode.UNKNOWN_ERROR, devMessage, new String[0], throwable);
    }

}
