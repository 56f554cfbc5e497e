/*
 * Destination for log events that takes writes, flushes and a close, and reports entries not yet
 * stored.
 */
package logging;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;

import u5.LogEntry;
import u5.LogEvent;

public interface RecordSink {
    void write(LogEvent logEvent) throws IOException, SQLException;

    void flush() throws IOException, SQLException;

    void close() throws IOException, InterruptedException, SQLException;

    Collection<LogEntry> pending();
}
