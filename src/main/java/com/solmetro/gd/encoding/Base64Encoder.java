package com.solmetro.gd.encoding;

import android.util.Base64;

/**
 * Base64 encoder.
 */
public final class Base64Encoder {

    private static Base64Encoder instance;

    private Base64Encoder() {
    }

    public static Base64Encoder getInstance() {

        if (instance == null) {
            instance = new Base64Encoder();
        }

        return instance;
    }

    /**
     * Encode source bytes
     *
     * @param src source to encode
     * @return base64-encoded string
     */
    public static String encode(byte[] src) {
        // NO_WRAP omits line terminators, so the output stays on one line however long src is.
        return Base64.encodeToString(src, Base64.NO_WRAP);
    }
}
