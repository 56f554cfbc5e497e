package compression;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses a finished log file with gzip in place: the plain bytes written to it are replaced
 * by their gzip form, so the file matches the ".gz" extension it was given.
 */
final class CloseTask implements Runnable {
    private final File file;

    CloseTask(final File file) {
        this.file = file;
    }

    @Override
    public void run() {
        if (file == null || !file.isFile()) {
            return;
        }
        File compressed = new File(file.getPath() + ".tmp");
        try {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = new GZIPOutputStream(new FileOutputStream(compressed))) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (file.delete()) {
                compressed.renameTo(file);
            } else {
                compressed.delete();
            }
        } catch (IOException e) {
            compressed.delete();
        }
    }
}
