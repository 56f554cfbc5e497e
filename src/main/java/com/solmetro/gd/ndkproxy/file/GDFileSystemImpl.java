package com.solmetro.gd.ndkproxy.file;

import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.file.FileOutputStream;
import com.solmetro.gd.file.GDFileSystem;

import java.io.FileNotFoundException;

/**
 * The GD file system behind GDFileSystem. The container's encryption belongs to the GD native library, which is
 * not held, so a file lives unencrypted at its own path (see com.solmetro.gd.file.File).
 */
public final class GDFileSystemImpl {

    public static String getAbsoluteEncryptedPath(String pathName) {
        return new java.io.File(pathName).getAbsolutePath();
    }

    public static FileInputStream openFileInput(String filename) throws FileNotFoundException {
        return new FileInputStream(filename);
    }

    public static FileOutputStream openFileOutput(String filename, int mode) throws FileNotFoundException {
        return new FileOutputStream(new java.io.File(filename), (mode & GDFileSystem.MODE_APPEND) != 0);
    }
}
