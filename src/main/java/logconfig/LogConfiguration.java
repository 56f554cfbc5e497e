package logconfig;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings of the tagged loggers, as key/value pairs ("writer1", "writer1.level", "level",
 * "locale", "escaping.enabled"). Settings can change only until the first logger reads them; after
 * that set throws UnsupportedOperationException.
 */
public final class LogConfiguration {

    private static final Map<String, String> properties = new ConcurrentHashMap<>();
    private static volatile boolean frozen;

    public static void set(String key, String value) {
        if (frozen) {
            throw new UnsupportedOperationException("Logging configuration cannot be changed after it was read");
        }
        properties.put(key, value);
    }

    public static String get(String key) {
        frozen = true;
        return properties.get(key);
    }

    /**
     * The locale message arguments are formatted in; ROOT unless "locale" names a language tag.
     */
    public static Locale getFormatterSetting() {
        String tag = get("locale");
        return tag == null ? Locale.ROOT : Locale.forLanguageTag(tag);
    }

    /**
     * Whether single quotes in messages mark literal text ("escaping.enabled").
     */
    public static boolean getFormatterOptions() {
        return Boolean.parseBoolean(get("escaping.enabled"));
    }
}
