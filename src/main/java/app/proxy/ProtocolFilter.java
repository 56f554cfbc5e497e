/*
 * Removes protocol names on a fixed blocklist from a supported-protocols array, logging the list
 * before and after at debug level.
 */
package app.proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logging.ReportLogger;

public class ProtocolFilter {
    private static final ReportLogger logger = ReportLogger.getInstance();

    private static final String[] INSECURE_PROTOCOLS = {"Default", "SSL",
            "SSLv2", "SSLv3", "TLS", "TLSv1", "TLSv1.1"};

    public String[] filterProtocols(String[] supportedProtocols) {
        logger.log(
                ReportLogger.debugLevel,
                ProtocolFilter.class,
                "List of supported TLS protocols: "
                        + Arrays.toString(supportedProtocols));
        // A null array passes the first log call but fails here with NullPointerException.
        final List<String> approvedProtocols =
                new ArrayList<>(Arrays.asList(supportedProtocols));
        // Exact, case-sensitive name matches are dropped and the rest keep their order; e.g.
        // {"TLSv1", "TLSv1.2", "TLSv1.3"} becomes {"TLSv1.2", "TLSv1.3"}.
        approvedProtocols.removeIf(Arrays.asList(INSECURE_PROTOCOLS)::contains);
        String[] finalTlsConfig = approvedProtocols.toArray(new String[0]);
        logger.log(
                ReportLogger.debugLevel,
                ProtocolFilter.class,
                "List of approved TLS protocols: "
                        + Arrays.toString(finalTlsConfig));
        return finalTlsConfig;
    }
}
