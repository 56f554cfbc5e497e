package com.solmetro.gd.ca;

/**
 * Keeps whether the application takes part in continuous authentication (CA).
 */
public final class CaParticipationManager {
    private static final CaParticipationManager instance = new CaParticipationManager();
    private boolean participating;

    private CaParticipationManager() {
    }

    public static CaParticipationManager getInstance() {
        return instance;
    }

    public synchronized boolean isParticipating() {
        return participating;
    }

    public synchronized void setParticipating(boolean participating) {
        this.participating = participating;
    }
}
