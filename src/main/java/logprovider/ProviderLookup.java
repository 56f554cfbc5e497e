package logprovider;

import android.util.Log;

import logconfig.LogConfiguration;
import logging.LogLevel;
import formatters.Formatter;
import logging.MessageLog;

/**
 * Finds the provider the tagged loggers write through: a logcat writer set up from the logging
 * configuration ("writer1.level" or "level" for the minimum level, "writer1.format" for the line,
 * where {message} stands for the text).
 */
public final class ProviderLookup {

    private static volatile LoggingProvider provider;

    public static LoggingProvider getProvider() {
        if (provider == null) {
            synchronized (ProviderLookup.class) {
                if (provider == null) {
                    provider = new LogcatProvider(readLevel(), LogConfiguration.get("writer1.format"));
                }
            }
        }
        return provider;
    }

    private static LogLevel readLevel() {
        String level = LogConfiguration.get("writer1.level");
        if (level == null) {
            level = LogConfiguration.get("level");
        }
        if (level == null) {
            return LogLevel.TRACE;
        }
        try {
            return LogLevel.valueOf(level.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            MessageLog.log(LogLevel.ERROR, "Invalid severity level \"" + level + "\"");
            return LogLevel.TRACE;
        }
    }

    private static final class LogcatProvider implements LoggingProvider {
        private final LogLevel minimumLevel;
        private final String format;

        LogcatProvider(LogLevel minimumLevel, String format) {
            this.minimumLevel = minimumLevel;
            this.format = format == null ? "{message}" : format;
        }

        @Override
        public LogLevel getMinimumLevel(String tag) {
            return minimumLevel;
        }

        @Override
        public void log(int depth, String tag, LogLevel level, Throwable exception, Formatter formatter, Object message,
                        Object... arguments) {
            if (level.ordinal() < minimumLevel.ordinal() || level == LogLevel.OFF) {
                return;
            }
            String text = message == null ? "" : String.valueOf(message);
            if (formatter != null && arguments != null && arguments.length > 0) {
                text = formatter.format(text, arguments);
            }
            if (exception != null) {
                text = text.isEmpty() ? Log.getStackTraceString(exception) : text + "\n" + Log.getStackTraceString(exception);
            }
            Log.println(MessageLog.ProviderPriority.of(level), tag == null ? "AppLog" : tag, format.replace("{message}", text));
        }
    }
}
