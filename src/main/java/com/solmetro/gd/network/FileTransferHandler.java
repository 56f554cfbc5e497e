package com.solmetro.gd.network;

import java.io.File;

/**
 * Interface defines file transfer specific operations.
 */
public interface FileTransferHandler {
    /**
     * Both transfers report their outcome only through resultCallback, since neither returns a
     * value.
     */
    void download(File localDir, ResultCallback resultCallback);
    void upload(File localDir, ResultCallback resultCallback);
}
