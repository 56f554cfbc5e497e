package com.solmetro.gt.icc;

/**
 * Is told of the last intra-device command sent that awaits the peer's answer.
 */
public final class IccCommandManager {
    private static IccCommandManager instance;

    private IccCommandManager() {
    }

    public static synchronized IccCommandManager getInstance() {
        if (instance == null) {
            instance = new IccCommandManager();
        }
        return instance;
    }

    public synchronized void cacheIntraCommandSent(IccCommand command) {
    }
}
