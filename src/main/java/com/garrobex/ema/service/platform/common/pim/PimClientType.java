package com.garrobex.ema.service.platform.common.pim;

/**
 * Kind of PIM client that applies an e-mail configuration.
 */
public enum PimClientType {
    UNSUPPORTED
}
