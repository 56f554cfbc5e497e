/*
 * Holds a client key and builder and, when the class loads, builds an Api named
 * AccountTransfer.ACCOUNT_TRANSFER_API from them, and the private constructor prevents instances.
 */
package com.google.android.gms.auth.api.accounttransfer;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.internal.auth.zzao;

public final class AccountTransfer {
    private static final Api.ClientKey CLIENT_KEY = new Api.ClientKey<>();
    private static final Api.AbstractClientBuilder CLIENT_BUILDER = new zza();

    static {
        new Api<>("AccountTransfer.ACCOUNT_TRANSFER_API", CLIENT_BUILDER, CLIENT_KEY);
        new zzao();
        new zzao();
    }

    private AccountTransfer() {
    }
}
