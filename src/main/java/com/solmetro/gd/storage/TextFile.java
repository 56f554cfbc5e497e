/*
 * Wraps one File and reads or writes its whole contents as UTF-8 text through the storage taken
 * from the service registry. Constructors resolve the File through that storage unless given one
 * directly. readText and writeText log I/O errors and return null or false, passing their stream
 * to closeQuietly; openInputStream and openOutputStream hand an open stream to the caller to
 * close.
 */
package com.solmetro.gd.storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.tracking.ServiceRegistry;

public final class TextFile {
    /**
     * Field initializers run before constructor bodies, so the constructors below can already use
     * storage.
     */
    private FileStorage storage = ServiceRegistry.getStorage();
    private File file;

    public TextFile(File file) {
        this.file = file;
    }

    public TextFile(File parent, String child) {
        // A null parent resolves child alone as a path.
        this.file = parent == null ? storage.createFile(child) : storage.createFile(parent, child);
    }

    public TextFile(String path) {
        this.file = storage.createFile(path);
    }

    public final InputStream openInputStream() throws FileNotFoundException {
        return storage.openInputFile(file);
    }

    public final String readText() {
        String filePath = file.getAbsolutePath();
        InputStream input = null;
        ByteArrayOutputStream result = null;
        try {
            input = storage.openInputFile(filePath);
            result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((length = input.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            // Decoding after all bytes are gathered keeps multi-byte characters split across
            // chunks intact.
            return result.toString("UTF-8");
        } catch (IOException e) {
            AnalyticsLogger.logDetail(TextFile.class, "File can't be loaded.");
        } finally {
            StreamUtils.closeQuietly(input);
        }
        // Reached only after a failure, including a missing file; callers get null, not an empty
        // string.
        return null;
    }

    public final OutputStream openOutputStream(boolean append) throws FileNotFoundException {
        return ServiceRegistry.getStorage().openOutputFile(file, append);
    }

    public final boolean create() throws IOException {
        // Returns false when the file already exists.
        return file.createNewFile();
    }

    public final boolean writeText(String data) {
        OutputStream output = null;
        String filePath = file.getAbsolutePath();
        try {
            output = storage.openOutputFile(filePath);
            // A null data throws NullPointerException, which this catch does not handle.
            output.write(data.getBytes(StandardCharsets.UTF_8));
            output.flush();
        } catch (IOException e) {
            AnalyticsLogger.logDetail(TextFile.class, "File can't be saved.");
            // The finally block still runs, so the stream is closed before false returns.
            return false;
        } finally {
            StreamUtils.closeQuietly(output);
        }
        return true;
    }

    public final boolean delete() {
        return file.delete();
    }

    public final File getFile() {
        return file;
    }

    public final long getSize() {
        // File.length gives 0 for a missing file, so use isFilePresent to tell empty from absent.
        return file.length();
    }

    public final boolean isFilePresent() {
        return file.exists();
    }
}
