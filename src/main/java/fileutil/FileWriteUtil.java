/*
 * Writes a whole file by encoding text to bytes, then writing them through one FileOutputStream. A
 * null argument fails the Kotlin intrinsic checks before any file is touched. The stream is always
 * closed: a write error is rethrown with any close error attached as suppressed.
 */
package fileutil;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import kotlin.Unit;

class FileWriteUtil extends FileRoot {
    public static void writeText(File file, String text, Charset charset) throws IOException {
        Intrinsics.checkNotNullParameter(file, "<this>");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(charset, "charset");
        // Characters the charset cannot encode are replaced, not rejected.
        byte[] bytes = text.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        writeBytes(file, bytes);
    }

    public static final void writeBytes(File file, byte[] array) throws IOException {
        Intrinsics.checkNotNullParameter(file, "<this>");
        Intrinsics.checkNotNullParameter(array, "array");
        // Opening without append truncates an existing file, so the write replaces its contents.
        FileOutputStream stream = new FileOutputStream(file);
        try {
            stream.write(array);
            Unit unit = Unit.INSTANCE;
        } catch (Throwable e) {
            // Rethrow after closing; a failure while closing is attached as suppressed
            try {
                throw e;
            } finally {
                // Runs before the rethrow leaves the method, so the file handle is released even
                // on failure.
                CloseableUtil.closeFinally(stream, e);
            }
        }
        // Success path; here a close failure is thrown directly.
        CloseableUtil.closeFinally(stream, null);
    }
}
