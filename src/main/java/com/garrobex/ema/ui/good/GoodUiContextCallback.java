package com.garrobex.ema.ui.good;

import com.garrobex.intunedeviceinfolib.callbacks.RequestForUIContextCallback;

/**
 * Holds no state; every instance behaves the same whichever activity it was built for.
 */
public final class GoodUiContextCallback implements RequestForUIContextCallback
{
    /**
     * Creates the callback for the given activity.
     * @param context the activity; it is not kept.
     */
    public GoodUiContextCallback(GoodActivity context)
    {
    }
}
