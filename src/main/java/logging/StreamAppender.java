/*
 * Writes each formatted log event as bytes to a stream opened once, at construction, for the
 * configured file name. The append, buffering and dedicated-writing-thread flags and the charset
 * are read through the base appender from the options map. Every later append, flush or close goes
 * to that same stream.
 */
package logging;

import tailstream.TailStream;
import u5.LogEvent;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

public final class StreamAppender extends AbstractAppender {

    private final Charset charset;
    private final TailStream stream;

    public StreamAppender() throws IOException {
        // The no-argument form passes an empty map, so no options are set.
        this(Collections.<String, String>emptyMap());
    }

    public StreamAppender(final Map<String, String> options) throws IOException {
        super(options);
        final String file = getFileName();
        final boolean append = hasFlag("append");
        final boolean buffered = hasFlag("buffered");
        final boolean writingThread = hasFlag("writingthread");
        charset = getCharset();
        // Thread safety is only needed when no dedicated writing thread is used
        stream = StreamFactory.createStream(file, append, buffered, !writingThread, false, charset);
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public void flush() throws IOException {
        stream.flush();
    }

    @Override
    public void append(final LogEvent event) throws IOException {
        // Encodes with the same charset passed to the stream factory.
        final byte[] bytes = format(event).getBytes(charset);
        stream.write(bytes, 0, bytes.length);
    }
}
