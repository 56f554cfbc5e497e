package com.solmetro.gd.storage;

import java.io.Closeable;
import java.io.IOException;

public final class StreamUtils {

    /**
     * Closes the stream, ignoring a failure to close. A null stream (one that was never opened)
     * is skipped.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing more can be done with a stream that does not close.
        }
    }
}
