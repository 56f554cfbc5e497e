// Stand-in for the DPC support library's EnterpriseAccount: the managed Google account that the
// Google sign-in flow hands back. The sign-in service is not rebuilt here, so none is ever handed back.
package com.google.android.apps.work.dpcsupport;

public class EnterpriseAccount {
    public String getEmail() {
        return null;
    }

    public String getUserId() {
        return null;
    }

    public boolean shouldSkipEnrollmentTokenRetrieval() {
        return false;
    }
}
