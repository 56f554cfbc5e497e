/*
 * Checks that raw device identifiers look real and derives a hex identifier from one by hashing it
 * with CryptoHelper.
 */
package app.device2;

import java.math.BigInteger;

import com.garrobex.emalib.util.CryptoHelper;

import logging.ReportLogger;

public final class DeviceIdHelper {
    private static final ReportLogger logger = ReportLogger.getInstance();

    private DeviceIdHelper() { /*private constructor*/ }

    /**
     * Rejects null, ids shorter than 3 characters, ids containing an asterisk, and "unknown" in
     * any case; "000" fails and "0a1" passes.
     */
    public static boolean isValidDeviceId(String str) {
        if (str == null) {
            return false;
        }
        int length = str.length();
        if (length < 3 || str.contains("*") || str.equalsIgnoreCase("unknown")) {
            return false;
        }
        // An id made only of zeros is not valid
        int i = 0;
        while (i < length && str.charAt(i) == '0') {
            i++;
        }
        return i != length;
    }

    public static String getSecureDeviceId(String str) {
        if (str == null) {
            throw new IllegalArgumentException("deviceId can not be null");
        }

        // The device id is hashed together with a fixed suffix
        String input = str + "9654944d579a927be7dadb8a1c7f46d3c5e3cacef058d3f13d5baff7ebdc530c880336a41def46d220a54706fbaea5708338deccde675c99c9ad60c7ba95dd87";

        // An empty hash result is treated as a failure just below.
        byte[] bytes = new CryptoHelper().hash(input);

        if (bytes.length == 0) {
            throw new RuntimeException("Error retrieving mandatory security component");
        }

        // Signum 1 reads the bytes as a positive number, and toString(16) drops leading zero
        // digits, so the hex string can be shorter than twice the byte count.
        BigInteger bigInt = new BigInteger(1, bytes);
        String uuid = bigInt.toString(16);
        logger.log(ReportLogger.debugLevel, DeviceIdHelper.class, "Device Secure UUID: " + uuid);
        return uuid;
    }

}
