package restrictions;

import logging.ReportLogger;

/**
 * Tells that the managed app restrictions changed, for one package or, given null, for all of them;
 * the event is written to the report log.
 */
public class RestrictionsNotifier {

    private final ReportLogger logger = ReportLogger.getInstance();

    public void dispatch(String packageName) {
        logger.log(ReportLogger.infoLevel, RestrictionsNotifier.class, "App restrictions changed for "
                + (packageName == null ? "all apps" : packageName));
    }
}
