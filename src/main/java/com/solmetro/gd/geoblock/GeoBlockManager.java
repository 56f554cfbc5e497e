package com.solmetro.gd.geoblock;

/**
 * Keeps the geo block state of the application.
 */
public final class GeoBlockManager {
    private static final GeoBlockManager instance = new GeoBlockManager();
    private boolean blocked;

    private GeoBlockManager() {
    }

    public static GeoBlockManager getInstance() {
        return instance;
    }

    public synchronized boolean isBlocked() {
        return blocked;
    }

    public synchronized void block(String title, String message) {
        this.blocked = true;
    }

    public synchronized void unblock() {
        this.blocked = false;
    }
}
