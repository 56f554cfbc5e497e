/*
 * Maps scan types to integer codes and back through a lookup table filled once when the enum class
 * loads.
 */
package com.garrobex.security.mtd;

import java.util.HashMap;

public enum MTDScan$Type {
    INVALID(-1),
    APK_SCAN(0),
    URL_SCAN(1),
    IOS_SIDELOAD(2),;

    private final int code;
    private final static HashMap codeMap = new HashMap();

    private MTDScan$Type(int code) {
        this.code = code;
    }

    static {
        for (MTDScan$Type type : MTDScan$Type.values()) {
            // getCode is boxed to an Integer key, matching the boxing of the int in fromCode.
            codeMap.put(type.getCode(), type);
        }
    }

    public final int getCode() {
        return code;
    }

    /**
     * Unknown codes return null, e.g. 5 gives null while -1 gives INVALID.
     */
    public static MTDScan$Type fromCode(int typeCode) {
        return (MTDScan$Type) codeMap.get(typeCode);
    }

}
