package com.solmetro.gd.file;

/**
 * A file of the GD secure container. The container's encryption belongs to the GD native library, which this
 * build does not hold, so the file lives unencrypted at its path in the application's storage.
 */
public class File extends java.io.File {

    public File(String path) {
        super(path);
    }

    public File(java.io.File parent, String child) {
        super(parent, child);
    }
}
