package com.solmetro.gd.apachehttp.impl.auth;

/**
 * Access to the Kerberos ticket cache kept by native code; one instance serves every user.
 */
public final class KerberosHandler {
    private static final KerberosHandler instance = new KerberosHandler();

    private KerberosHandler() {
    }

    public static KerberosHandler getInstance() {
        return instance;
    }

    /* Native call to clear the Kerberos ticket cache */
    public native void clearCache();
}
