package com.garrobex.ema.service.platform.common.pim;

/**
 * A PIM client could not apply or remove an e-mail configuration.
 */
public class PimClientException extends PimException {

    public PimClientException(String message) {
        super(message);
    }
}
