package com.solrator.identityGuard.mobilesc.sdk.credential;

import java.util.Arrays;

/**
 * Reads the first BER-TLV of a data object: a one-byte tag, a length in short or long form
 * (0x81 or 0x82 followed by one or two length bytes) and the value. The bytes that follow the TLV
 * are kept for the next parser.
 */
class TlvParser {
    private final byte tag;
    private final byte[] value;
    private final byte[] remaining;

    TlvParser(byte[] data) {
        tag = data[0];
        int length = data[1] & 0xFF;
        int offset = 2;
        if (length == 0x81) {
            length = data[2] & 0xFF;
            offset = 3;
        } else if (length == 0x82) {
            length = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            offset = 4;
        }
        value = Arrays.copyOfRange(data, offset, offset + length);
        remaining = Arrays.copyOfRange(data, offset + length, data.length);
    }

    byte getTag() {
        return tag;
    }

    byte[] getValue() {
        return value;
    }

    byte[] getRemaining() {
        return remaining;
    }
}
