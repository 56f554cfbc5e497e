/*
 * Maps the code-signing and server-authentication extended key usages to their dotted OID strings.
 */
package com.garrobex.emalib.util;

public enum ExtendedKeyUsage {
    CODE_SIGNING("1.3.6.1.5.5.7.3.3"),
    SERVER_AUTHENTICATION("1.3.6.1.5.5.7.3.1");

    private final String mOid;

    ExtendedKeyUsage(String oid) {
        mOid = oid;
    }

    public String getOid() {
        return mOid;
    }
}
