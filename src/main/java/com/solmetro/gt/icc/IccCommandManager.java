package com.solmetro.gt.icc;

/**
 * Remembers the last intra-device command sent that awaits the peer's answer.
 */
public final class IccCommandManager {
    private static IccCommandManager instance;

    private IccCommand intraCommandSent;

    private IccCommandManager() {
    }

    public static synchronized IccCommandManager getInstance() {
        if (instance == null) {
            instance = new IccCommandManager();
        }
        return instance;
    }

    public synchronized void cacheIntraCommandSent(IccCommand command) {
        intraCommandSent = command;
    }
}
