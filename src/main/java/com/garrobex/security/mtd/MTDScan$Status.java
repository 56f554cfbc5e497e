package com.garrobex.security.mtd;

import java.util.HashMap;

/**
 * Status of an MTD scan as the native library reports it by code. Only INVALID is known on the Java
 * side; other codes map to null.
 */
public enum MTDScan$Status {
    INVALID(-1),;

    private final int code;
    private final static HashMap codeMap = new HashMap();

    private MTDScan$Status(int code) {
        this.code = code;
    }

    static {
        for (MTDScan$Status status : MTDScan$Status.values()) {
            codeMap.put(status.getCode(), status);
        }
    }

    public final int getCode() {
        return code;
    }

    public static MTDScan$Status fromCode(int statusCode) {
        return (MTDScan$Status) codeMap.get(statusCode);
    }

}
