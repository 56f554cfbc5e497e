package com.solmetro.gd.network;

/**
 * Result codes reported for SRA handling, with their descriptions.
 */
public final class SraErrorCode {

    /**
     * Description of a result code; codes without one are described by their number.
     */
    public static String getDescription(int code) {
        switch (code) {
            case 200:
                return "Success";
            case 400:
                return "Bad request";
            case 401:
                return "Unauthorized";
            case 500:
                return "Internal error";
            default:
                return "Error code " + code;
        }
    }

    /**
     * Tracking ids of profile override requests.
     */
    public static final class TrackingId {
        /**
         * Characters a tracking id is drawn from.
         */
        public static final char[] CHARSET =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    }
}
