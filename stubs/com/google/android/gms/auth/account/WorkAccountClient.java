// Stand-in for Play services' WorkAccountClient (play-services-auth-base). The work account
// service lives in Google Play services on a real device; here every request fails.
package com.google.android.gms.auth.account;

import android.accounts.Account;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class WorkAccountClient {
    WorkAccountClient() {
    }

    public Task<Void> setWorkAuthenticatorEnabled(boolean enabled) {
        return Tasks.forException(new IllegalStateException("Work account service not available"));
    }

    public Task<Account> addWorkAccount(String token) {
        return Tasks.forException(new IllegalStateException("Work account service not available"));
    }

    public Task<Void> removeWorkAccount(Account account) {
        return Tasks.forException(new IllegalStateException("Work account service not available"));
    }
}
