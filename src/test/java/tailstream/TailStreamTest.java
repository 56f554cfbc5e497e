package tailstream;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class TailStreamTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(TailStream stream, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        stream.write(bytes, 0, bytes.length);
    }

    private static String tail(TailStream stream, int len) throws Exception {
        byte[] buffer = new byte[len];
        int read = stream.read(buffer, 0, len);
        return new String(buffer, 0, read, StandardCharsets.UTF_8);
    }

    @Test
    public void logWrittenThroughTheStreamIsReadBackFromItsEnd() throws Exception {
        File log = folder.newFile("app.log");
        TailStream stream = new SynchronizedTailStream(
                new BufferedTailStream(new RandomAccessTailStream(new RandomAccessFile(log, "rw"))), new Object());
        write(stream, "line one\n");
        write(stream, "line two\n");
        stream.flush();

        assertEquals("line two\n", tail(stream, 9));
        assertEquals("line one\nline two\n", tail(stream, 100));
        stream.close();
    }

    @Test
    public void writesToAnExistingLogAreAppendedAfterItsContent() throws Exception {
        File log = folder.newFile("existing.log");
        java.nio.file.Files.write(log.toPath(), "line one\n".getBytes(StandardCharsets.UTF_8));
        TailStream stream = new RandomAccessTailStream(new RandomAccessFile(log, "rw"));
        write(stream, "line two\n");

        assertEquals("line one\nline two\n", tail(stream, 100));
        stream.close();
    }

    @Test
    public void discardDropsTheTailAndPrefixIsStrippedFromWrites() throws Exception {
        File log = folder.newFile("prefixed.log");
        TailStream stream = new PrefixMatchingStream(new RandomAccessTailStream(new RandomAccessFile(log, "rw")),
                "\r\n".getBytes(StandardCharsets.UTF_8));
        write(stream, "\r\nfirst");
        write(stream, "second");
        stream.discard(3);
        assertEquals("firstsec", tail(stream, 100));

        stream.discard(100);
        assertEquals(0, log.length());
        stream.close();
    }
}
