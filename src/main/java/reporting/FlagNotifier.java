package reporting;

import z1.ReportLogger;

/**
 * Process-wide sink for flag events (flag id, new value, message), such as communication sessions opened and
 * closed or installs finished; each event is written to the report log.
 */
public final class FlagNotifier {

    private static final FlagNotifier instance = new FlagNotifier();

    private final ReportLogger logger = ReportLogger.getInstance();

    private FlagNotifier() {
    }

    public static FlagNotifier getInstance() {
        return instance;
    }

    public void onFlagCleared(int flags, boolean value, String key) {
        logger.log(ReportLogger.debugLevel, FlagNotifier.class, "flag " + flags + " cleared " + value + ": " + key);
    }

    public void onFlagChanged(int flags, boolean value, String key) {
        logger.log(ReportLogger.debugLevel, FlagNotifier.class, "flag " + flags + " changed " + value + ": " + key);
    }
}
