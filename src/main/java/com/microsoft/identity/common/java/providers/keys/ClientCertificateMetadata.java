package com.microsoft.identity.common.java.providers.keys;

import com.microsoft.identity.common.java.util.CopyUtil;

/**
 * The password array goes through CopyUtil.copyIfNotNull both when stored and when returned,
 * rather than being assigned or returned directly.
 */
public class ClientCertificateMetadata {
    /** The alias of the key in the keychain */
    private final String mAlias;

    /** The password of the key on the keychain */
    private final char[] mPassword;

    /**
     * Constructor.
     *
     * @param alias - private key alias in the keychain
     * @param password - password of the key, copied if not null
     */
    public ClientCertificateMetadata(final String alias,
                                     final char[] password) {
        mAlias = alias;
        mPassword = CopyUtil.copyIfNotNull(password);
    }

    public String getAlias() {
        return mAlias;
    }

    public char[] getPassword() {
        return CopyUtil.copyIfNotNull(mPassword);
    }
}
