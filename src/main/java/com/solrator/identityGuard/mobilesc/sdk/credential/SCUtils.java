package com.solrator.identityGuard.mobilesc.sdk.credential;

import com.solrator.identityGuard.mobilesc.sdk.KeyContainer;
import com.solrator.identityGuard.mobilesc.sdk.PIVKeyAndCertType;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Conversions between the byte arrays of the Java side and the hex strings and JSON int arrays of
 * the smart card's JavaScript side.
 */
public class SCUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String asHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            chars[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(chars);
    }

    public static String arrayToHexStr(byte[] data) {
        return asHex(data);
    }

    public static String byteArrayToHexString(byte[] data) {
        return asHex(data);
    }

    public static byte[] fromHex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /** The bytes as a JSON array of unsigned ints, e.g. "[0,164,255]". */
    public static String byteArrayToJsonIntArray(byte[] data) {
        return byteArrayToJsonSimpleIntArray(data).toString();
    }

    public static JSONArray byteArrayToJsonSimpleIntArray(byte[] data) {
        JSONArray array = new JSONArray();
        for (byte b : data) {
            array.put(b & 0xFF);
        }
        return array;
    }

    public static byte[] jsonIntArrayToByteArray(JSONArray array) throws JSONException {
        byte[] data = new byte[array.length()];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) array.getInt(i);
        }
        return data;
    }

    public static byte[] jsonIntArrayToByteArray(String array) throws JSONException {
        return jsonIntArrayToByteArray(new JSONArray(array));
    }

    /** The JSON int array read as an unsigned big-endian number. */
    public static BigInteger jsonIntArrayToBigInteger(JSONArray array) throws JSONException {
        return new BigInteger(1, jsonIntArrayToByteArray(array));
    }

    /** A response APDU is successful when its status word is 9000. */
    public static boolean isSuccessResponse(byte[] responseApdu) {
        return responseApdu != null && responseApdu.length >= 2
                && responseApdu[responseApdu.length - 2] == (byte) 0x90
                && responseApdu[responseApdu.length - 1] == 0x00;
    }

    /** Escapes backslashes and the given quote character so the text can sit inside a JavaScript string literal. */
    public static String escapeStringForJavascript(String text, char quote) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == quote) {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    public static String replaceAll(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }

    public static String formatUTCDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * The chip's unique id from its CPLC data: IC fabricator and type (bytes 0-3) followed by the IC
     * fabrication date, serial number and batch identifier (bytes 10-17), in hex.
     */
    public static String formatCplcChipUniqueId(byte[] cplcData) {
        if (cplcData == null || cplcData.length < 18) {
            return null;
        }
        byte[] id = new byte[12];
        System.arraycopy(cplcData, 0, id, 0, 4);
        System.arraycopy(cplcData, 10, id, 4, 8);
        return asHex(id);
    }

    public static HashMap<String, String> getPivContainerTags(PIVKeyAndCertType certType) {
        KeyContainer container = new KeyContainer(certType);
        HashMap<String, String> tags = new HashMap<String, String>();
        tags.put("keyReference", container.getKeyReference());
        tags.put("dataTag", container.getDataTag());
        return tags;
    }

    public static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
