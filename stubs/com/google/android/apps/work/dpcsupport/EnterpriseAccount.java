// Stand-in for the DPC support library's EnterpriseAccount: the managed Google account that the
// Google sign-in flow hands back. The sign-in service is not rebuilt here.
package com.google.android.apps.work.dpcsupport;

public class EnterpriseAccount {
    private final String email;
    private final String userId;
    private final boolean skipEnrollmentTokenRetrieval;

    EnterpriseAccount(String email, String userId, boolean skipEnrollmentTokenRetrieval) {
        this.email = email;
        this.userId = userId;
        this.skipEnrollmentTokenRetrieval = skipEnrollmentTokenRetrieval;
    }

    public String getEmail() {
        return email;
    }

    public String getUserId() {
        return userId;
    }

    public boolean shouldSkipEnrollmentTokenRetrieval() {
        return skipEnrollmentTokenRetrieval;
    }
}
