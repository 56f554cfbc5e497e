package com.solmetro.gd.ndkproxy.file;

import java.io.File;
import java.lang.ref.SoftReference;

/**
 * Watches one encrypted path of the secure container for a GD FileObserver. Events carry encrypted
 * names, which the native library decrypts.
 */
public abstract class FileObserverListener extends android.os.FileObserver {
    /**
     * The GD observer the events are forwarded to.
     */
    protected final SoftReference<com.solmetro.gd.file.FileObserver> reference;
    /**
     * The path the GD observer was given, reported in place of the encrypted one.
     */
    protected final String securePath;

    protected FileObserverListener(File file, int eventMask, SoftReference<com.solmetro.gd.file.FileObserver> reference,
                                   String securePath) {
        super(file, eventMask);
        this.reference = reference;
        this.securePath = securePath;
    }

    protected FileObserverListener(String path, int eventMask, SoftReference<com.solmetro.gd.file.FileObserver> reference,
                                   String securePath) {
        super(path, eventMask);
        this.reference = reference;
        this.securePath = securePath;
    }

    /* Native call to decrypt the name of the entry an event is about */
    protected native String NDK_decryptPartialPath(String path);
}
