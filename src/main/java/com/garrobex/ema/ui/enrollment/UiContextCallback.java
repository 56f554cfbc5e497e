/*
 * Implements RequestForUIContextCallback; the constructor takes the pending activity but keeps
 * nothing.
 */
package com.garrobex.ema.ui.enrollment;

import com.garrobex.intunedeviceinfolib.callbacks.RequestForUIContextCallback;

public final class UiContextCallback implements RequestForUIContextCallback{

    public  UiContextCallback(EnrollmentPendingActivity enrollmentPendingActivity)
    {
    }
}
