package com.garrobex.ema.service.platform.common.pim;

/**
 * Which PIM (e-mail and sync) stack manages accounts on this device.
 */
public enum PimType {
    KNOX,
    AFW,
    UNSUPPORTED
}
