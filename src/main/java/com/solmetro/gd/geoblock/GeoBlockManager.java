package com.solmetro.gd.geoblock;

/**
 * Keeps the geo block state of the application with the title and message it was blocked with.
 */
public final class GeoBlockManager {
    private static final GeoBlockManager instance = new GeoBlockManager();
    private boolean blocked;
    private String title;
    private String message;

    private GeoBlockManager() {
    }

    public static GeoBlockManager getInstance() {
        return instance;
    }

    public synchronized boolean isBlocked() {
        return blocked;
    }

    public synchronized void block(String title, String message) {
        this.title = title;
        this.message = message;
        this.blocked = true;
    }

    public synchronized void unblock() {
        this.blocked = false;
        this.title = null;
        this.message = null;
    }
}
