package com.solmetro.gd.ndkproxy.file;

import java.io.FileNotFoundException;

/**
 * Reads a file of the GD secure container (as com.solmetro.gd.file.FileOutputStream writes it: unencrypted, as the
 * GD native library that decrypts the container is not held).
 */
public class FileInputStreamImpl extends java.io.FileInputStream {

    public FileInputStreamImpl(String path) throws FileNotFoundException {
        super(path);
    }
}
