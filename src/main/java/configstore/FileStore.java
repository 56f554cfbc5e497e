/*
 * Reads, writes and deletes named files inside one sub-directory of the app's files directory. The
 * constructor only builds the directory path. writeBytes and openInput call ensureDirectory first,
 * so the sub-directory is created on first use. deleteFile uses the path as it is and gives false
 * when nothing is there. Write failures are printed and returned as false rather than thrown.
 */
package configstore;

import android.content.Context;

import com.solmetro.gd.file.File;
import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.file.FileOutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides file system access.
 * 
 */
public class FileStore {
    private File directory;

    /**
     * 
     * @param context
     *            Context whose files directory is used.
     * @param directoryName
     *            Name of the sub-directory to store files in.
     * 
     */
    public FileStore(final Context context, final String directoryName) {
        final java.io.File filesDir = context.getFilesDir();
        directory = new File(filesDir, directoryName);
    }

    protected File getDirectory() {
        return directory;
    }

    /**
     * Returns true only when the write and the flush both succeed. An IOException from creating,
     * opening or writing gives false, and the finally block closes any stream that was opened.
     */
    public boolean writeBytes(final String fileName, final byte[] data) {
        OutputStream os = null;
        try {
            final File file = new File(ensureDirectory(), fileName);
            file.createNewFile();
            os = new FileOutputStream(file);
            os.write(data);
            os.flush();
            return true;
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public boolean deleteFile(final String fileName) {
        final File file = new File(getDirectory(), fileName);
        return file.exists() && file.delete();
    }

    public InputStream openInput(final String fileName) throws FileNotFoundException {
        return new FileInputStream(new File(ensureDirectory(), fileName));
    }

    protected File ensureDirectory() {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

}
