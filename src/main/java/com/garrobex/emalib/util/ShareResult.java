package com.garrobex.emalib.util;

/**
 * How a requested bug report ended, as the device admin callbacks report it: shared with the
 * client, declined by the user, or failed.
 */
public enum ShareResult {
    SHARED,
    SHARING_DECLINED,
    FAILED
}
