package logging;

import android.util.Log;

/**
 * Reports problems of the logging itself (a bad format pattern, a bad setting) to logcat under
 * the "AppLog" tag, so they never go through the writers they concern.
 */
public final class MessageLog {

    public static void log(LogLevel level, String message) {
        Log.println(ProviderPriority.of(level), "AppLog", "LOGGER " + level + ": " + message);
    }

    /**
     * Android log priority for a level; OFF is never written.
     */
    public static final class ProviderPriority {
        public static int of(LogLevel level) {
            switch (level) {
                case TRACE:
                    return Log.VERBOSE;
                case DEBUG:
                    return Log.DEBUG;
                case INFO:
                    return Log.INFO;
                case WARN:
                    return Log.WARN;
                default:
                    return Log.ERROR;
            }
        }
    }
}
