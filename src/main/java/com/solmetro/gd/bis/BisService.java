package com.solmetro.gd.bis;

import com.solmetro.gd.tracking.Listener;

/**
 * The BIS service side of the analytics manager.
 */
public final class BisService {

    /**
     * Told of state and entitlement changes, and when the EID infrastructure becomes active.
     */
    public interface ServiceCallback extends Listener.Callback {
        void onEidReady();
    }
}
