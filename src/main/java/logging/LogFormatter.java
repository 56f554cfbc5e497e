package logging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Formats log records as a line with timestamp, level name and message.
 */
public class LogFormatter extends Formatter {
    private static volatile LogFormatter instance;
    /**
     * Shared and not thread-safe, which is why format is synchronized.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.ENGLISH);

    private LogFormatter() {
    }

    /**
     * Gets the instance of this singleton class, creating it on first use.
     *
     * @return the instance of the log formatter class.
     */
    public static LogFormatter getInstance() {
        // Reads the volatile field once into a local, then rechecks it under the class lock.
        LogFormatter inst = instance;
        if (inst == null) {
            synchronized (LogFormatter.class) {
                inst = instance;
                if (inst == null) {
                    inst = new LogFormatter();
                    instance = inst;
                }
            }
        }

        return inst;
    }

    @Override
    public synchronized String format(LogRecord record) {
        StringBuilder builder = new StringBuilder();

        Level level = record.getLevel();
        // Only INFO, FINE and FINER have their own labels. Every other level, WARNING and FINEST
        // included, prints as "ERROR".
        String levelMessage = (level.intValue() == Level.INFO.intValue()) ? "INFO" : ((level.intValue() == Level.FINE.intValue()) ? "DEBUG" : ((level.intValue() == Level.FINER.intValue()) ? "VERBOSE" : "ERROR"));

        // The result is "[yyyy-MM-dd HH:mm:ss.SSS Z LEVEL] message" with no line separator.
        // Callers append their own.
        builder.append("[")
                .append(dateFormat.format(new Date(record.getMillis())))
                .append(" ")
                .append(levelMessage)
                .append("] ")
                .append(record.getMessage());
        return builder.toString();
    }
}
