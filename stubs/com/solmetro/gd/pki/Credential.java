// Stand-in for the GD SDK's PKI credential import: PEM credentials are imported into the GD
// container's certificate storage by the GD native library, which can't be had, so these
// methods stay native.
package com.solmetro.gd.pki;

public final class Credential {

    public static native void importPEM(byte[] pem, String password, String alias);

    public static native void finalizeImport();

    public static native void undoImport(String alias) throws CredentialException;
}
