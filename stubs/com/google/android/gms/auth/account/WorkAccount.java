// Stand-in for Play services' WorkAccount (play-services-auth-base): the entry point to the
// managed Google Play work account service; its client is the plain stand-in WorkAccountClient.
package com.google.android.gms.auth.account;

import android.content.Context;

public final class WorkAccount {
    public static WorkAccountClient getClient(Context context) {
        return new WorkAccountClient(context);
    }
}
