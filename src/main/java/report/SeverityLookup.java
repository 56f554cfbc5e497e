/*
 * Maps severity names to rating.Severity values case-insensitively, with UNKNOWN as the fallback.
 */
package report;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SeverityLookup {
    public static Map<String, rating.Severity> severities = new HashMap<String, rating.Severity>();

    static {
        severities.put("NONE", rating.Severity.NONE);
        severities.put("UNKNOWN", rating.Severity.UNKNOWN);
        severities.put("LOW", rating.Severity.LOW);
        severities.put("MEDIUM", rating.Severity.MEDIUM);
        severities.put("HIGH", rating.Severity.HIGH);
        severities.put("CRITICAL", rating.Severity.CRITICAL);
    }

    public static rating.Severity parse(String name) {
        // Locale.US keeps upper-casing independent of the device locale, so "high" becomes "HIGH"
        // and matches; any unlisted name, such as "severe", yields UNKNOWN, and a null name
        // throws.
        if (severities.containsKey(name.toUpperCase(Locale.US))) {
            return severities.get(name.toUpperCase(Locale.US));
        }
        return rating.Severity.UNKNOWN;
    }
}
