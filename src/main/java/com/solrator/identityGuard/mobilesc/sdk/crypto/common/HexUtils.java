package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

/**
 * Contiguous hex text of binary data, e.g. "0AFF".
 */
public class HexUtils {

    public static String toHexString(byte[] data, boolean upperCase) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format(upperCase ? "%02X" : "%02x", b & 0xFF));
        }
        return hex.toString();
    }

    public static byte[] fromHexString(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
