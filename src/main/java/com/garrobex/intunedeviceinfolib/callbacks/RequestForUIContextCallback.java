package com.garrobex.intunedeviceinfolib.callbacks;

/**
 * callback types related to fetching UI context.
 */

public interface RequestForUIContextCallback {
    /**
     * Declares no methods, so it works only as a type.
     */
    interface UIContextReceivedCallback
    {
    }

}
