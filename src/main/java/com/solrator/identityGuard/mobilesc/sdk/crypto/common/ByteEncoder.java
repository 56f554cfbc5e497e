package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 text encoding of binary data.
 */
public class ByteEncoder {

    /**
     * @param wrap       whether to break the text into lines
     * @param lineLength characters per line when wrapping
     */
    public static String encode(byte[] data, boolean wrap, int lineLength) {
        if (wrap && lineLength > 0) {
            return Base64.getMimeEncoder(lineLength, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(data);
        }
        return Base64.getEncoder().encodeToString(data);
    }

    /** Decodes Base64 text; line breaks in it are ignored. */
    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
