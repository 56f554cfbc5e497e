package com.solmetro.gd.file;

import java.io.FileNotFoundException;

/**
 * Writes a file of the GD secure container (see File: written unencrypted, as the GD native library that
 * encrypts the container is not held).
 */
public class FileOutputStream extends java.io.FileOutputStream {

    public FileOutputStream(java.io.File file) throws FileNotFoundException {
        super(file);
    }

    public FileOutputStream(java.io.File file, boolean append) throws FileNotFoundException {
        super(file, append);
    }
}
