package com.garrobex.intunedeviceinfolib.callbacks;

/**
 * callback which holds the method for requesting the EAS ID.
 */

public interface GetEASIDCallback {
    /**
     * The EAS ID arrives asynchronously through the supplied callback, not as a return value.
     */
    void requestEasId(EASIDReceivedCallback easIDReceivedCallback);
    interface EASIDReceivedCallback {
        void onEasIdReceived(String easId);
    }
}
