package com.solmetro.gt.util;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte buffer that native code writes into; callers read it with toByteArray.
 */
public class ByteArrayBuffer extends ByteArrayOutputStream {
    public ByteArrayBuffer(int capacity) {
        super(capacity);
    }
}
