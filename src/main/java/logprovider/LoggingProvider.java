package logprovider;

import logging.LogLevel;
import formatters.Formatter;

/**
 * Receives the entries of the tagged loggers. depth is the number of frames between the caller
 * and this call; tag may be null for the untagged logger.
 */
public interface LoggingProvider {

    LogLevel getMinimumLevel(String tag);

    void log(int depth, String tag, LogLevel level, Throwable exception, Formatter formatter, Object message,
             Object... arguments);
}
