// Stand-in for Play services' WorkAccountClient (play-services-auth-base): the work account service
// of Google Play services, as a plain sign-in with no sign-in logic. Enabling the work authenticator
// turns on Play services' account authenticator component, which the device's account service then
// lists (type com.google.work); a work account is an account of that type named by the token.
package com.google.android.gms.auth.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class WorkAccountClient {
    private final Context context;

    WorkAccountClient(Context context) {
        this.context = context;
    }

    public Task<Void> setWorkAuthenticatorEnabled(boolean enabled) {
        PackageManager packages = context.getPackageManager();
        for (ResolveInfo authenticator : packages.queryIntentServices(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                .setPackage("com.google.android.gms"), PackageManager.MATCH_DISABLED_COMPONENTS)) {
            packages.setComponentEnabledSetting(new ComponentName(authenticator.serviceInfo.packageName, authenticator.serviceInfo.name),
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
        return Tasks.forResult(null);
    }

    public Task<Account> addWorkAccount(String token) {
        Account account = new Account(token, "com.google.work");
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        return Tasks.forResult(account);
    }

    public Task<Void> removeWorkAccount(Account account) {
        AccountManager.get(context).removeAccountExplicitly(account);
        return Tasks.forResult(null);
    }
}
