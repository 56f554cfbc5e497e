package com.solmetro.gd.support;

import com.solmetro.gd.tracking.ServiceRegistry;

/**
 * Acts on a GD wipe: the analytics entries kept in the key-value store are erased.
 */
public final class WipeHandler {
    private static final WipeHandler instance = new WipeHandler();

    public static WipeHandler getInstance() {
        return instance;
    }

    public void handleWipe() {
        ServiceRegistry.getKeyValueStore().clear();
    }
}
