// Stand-in for the BIS SDK's SDE manager (security data exchange with the BIS SDE server), which
// this tree does not hold: no exchange is ever made or pending.
package com.solmetro.gd.sde;

public final class SdeManager {
    private static final SdeManager instance = new SdeManager();

    public static SdeManager getInstance() {
        return instance;
    }

    public synchronized void setBisServer(int port, String address) {
    }

    public boolean hasRun() {
        return false;
    }

    public boolean isPending(String request) {
        return false;
    }

    public void sendSde() {
    }

    public void onEidActivated() {
    }

    public void resetSde() {
    }
}
