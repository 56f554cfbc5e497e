package com.solrator.identityGuard.mobilesc.sdk;

/**
 * The PIV key and certificate slots of a smart credential. The type code indexes the virtual smart
 * card's container tags and key references (9A, 9C, 9D, 9E).
 */
public enum PIVKeyAndCertType {
    PIV_AUTH(0),
    DIGITAL_SIGN(1),
    ENCRYPT(2),
    CARD_AUTH(3),
    RETIRED_CERTS(-1);

    private final int typeCode;

    PIVKeyAndCertType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }
}
