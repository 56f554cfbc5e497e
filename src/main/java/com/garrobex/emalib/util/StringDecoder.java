package com.garrobex.emalib.util;

/**
 * Decoder for the hidden strings in the client. The decoding is not part of this build, so the
 * strings stay hidden: decodeString returns its input unchanged.
 */
public final class StringDecoder {

    public static String decodeString(String encoded) {
        return encoded;
    }
}
