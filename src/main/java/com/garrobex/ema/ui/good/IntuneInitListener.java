package com.garrobex.ema.ui.good;

import com.garrobex.intunedeviceinfolib.callbacks.RequestForUIContextCallback;

/**
 * Empty implementation; the activity passed in is neither stored nor used.
 */
final class IntuneInitListener implements RequestForUIContextCallback {

    IntuneInitListener(GoodActivity goodActivity) {
    }
}
