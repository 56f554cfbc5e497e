// Stand-in for the DPC support library's EnterpriseAccountSetupCallback: how the Google sign-in
// flow for a managed Google account reports its outcome.
package com.google.android.apps.work.dpcsupport;

public abstract class EnterpriseAccountSetupCallback {
    public enum ErrorStatus {
        SIGN_IN_UNAVAILABLE
    }

    public abstract void onAccountReady(EnterpriseAccount account);

    public abstract void onFailure(ErrorStatus status, Throwable e);
}
