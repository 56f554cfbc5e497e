/*
 * Public entry point that passes text writing straight to the inherited FileWriteUtil helper.
 */
package fileutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

public final class FileTextKt extends FileTextBase {
    /**
     * Overwrites the file with the text encoded in the given charset.
     */
    public static void writeText(File file, String text, Charset charset) throws IOException {
        FileWriteUtil.writeText(file, text, charset);
    }
}
