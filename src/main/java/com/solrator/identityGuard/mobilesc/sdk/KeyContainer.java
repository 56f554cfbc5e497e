/*
 * Maps a PIVKeyAndCertType to a key reference and a data tag, both kept as hex-formatted text. The
 * constructor's switch sets the pair once, and there are no setters.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class KeyContainer {
    /**
     * Stays the empty string for any type without a matching case; a null type makes the switch
     * throw NullPointerException.
     */
    private String keyReference = "";
    private String dataTag      = "";

    public KeyContainer(PIVKeyAndCertType certType) {
        switch (certType) {
            case PIV_AUTH:
                keyReference = "0x9a";
                dataTag      = "[0x5f, 0xc1, 0x05]";
                break;
            case DIGITAL_SIGN:
                keyReference = "0x9c";
                dataTag      = "[0x5f, 0xc1, 0x0A]";
                break;
            case CARD_AUTH:
                keyReference = "0x9e";
                dataTag      = "[0x5f, 0xc1, 0x01]";
                break;
            case ENCRYPT:
                keyReference = "0x9d";
                dataTag      = "[0x5f, 0xc1, 0x0B]";
                break;
        }
    }

    public String getKeyReference() {
        return keyReference;
    }

    public String getDataTag() {
        return dataTag;
    }
}
