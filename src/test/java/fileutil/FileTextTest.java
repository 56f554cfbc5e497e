package fileutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file helpers: text is written in the charset asked for and replaces the file; close errors follow the cause. */
public class FileTextTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void textReplacesTheFileInTheGivenCharsetAndAMissingDirectoryFails() throws Exception {
        File file = folder.newFile("note.txt");
        Files.write(file.toPath(), "an older and longer content".getBytes(StandardCharsets.UTF_8));

        FileTextKt.writeText(file, "Grüße", StandardCharsets.UTF_16BE);

        assertArrayEquals("Grüße".getBytes(StandardCharsets.UTF_16BE), Files.readAllBytes(file.toPath()));
        try {
            FileTextKt.writeText(new File(folder.getRoot(), "missing/note.txt"), "x", StandardCharsets.UTF_8);
            fail("a file in a missing directory cannot be written");
        } catch (IOException expected) {
        }
    }

    @Test
    public void closeErrorsAreSuppressedIntoTheCauseOrThrownWithoutOne() throws Exception {
        Closeable failing = () -> {
            throw new IOException("close failed");
        };
        CloseableUtil.closeFinally(null, null);

        IllegalStateException cause = new IllegalStateException("write failed");
        CloseableUtil.closeFinally(failing, cause);
        assertEquals(1, cause.getSuppressed().length);
        assertEquals("close failed", cause.getSuppressed()[0].getMessage());

        try {
            CloseableUtil.closeFinally(failing, null);
            fail("without a cause the close error reaches the caller");
        } catch (IOException expected) {
            assertEquals("close failed", expected.getMessage());
        }
    }
}
