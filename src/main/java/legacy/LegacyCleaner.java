package legacy;

import app.ServiceContainer;

import logging.ReportLogger;

/**
 * Removes what an older client version left behind: the unencrypted MobileFusionDB database whose
 * profiles were copied into the encrypted database when the client was upgraded.
 */
public class LegacyCleaner implements Runnable {

    @Override
    public void run() {
        if (ServiceContainer.getInstance().getContext().deleteDatabase("MobileFusionDB")) {
            ReportLogger.getInstance().log(ReportLogger.infoLevel, LegacyCleaner.class, "Legacy database deleted.");
        }
    }
}
