/*
 * Saves a new authenticator-type whitelist with its admin, then applies it together with the
 * stored package whitelist.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;

import java.util.Set;

// Runnable that stores the authentication type whitelist and applies the account management policy
class AccountManagementWhitelistHelper$2 implements Runnable {
  AuthenticatorTypesGetter typesGetter;

  ComponentName admin;

  Set authTypeWhitelist;

  AccountManagementWhitelistHelper helper;

  @Override
  public void run() {
    // A null list clears the stored one without the support check; a non-null list is saved and
    // applied only when enforcement is supported.
    if (authTypeWhitelist == null || AccountManagementWhitelistHelper.supportsEnforcement(helper)) {
      AccountManagementWhitelistHelper.saveAuthTypeWhitelist(helper, admin, authTypeWhitelist);
      AccountManagementWhitelistHelper.applyPolicy(helper, admin,
          AccountManagementWhitelistHelper.loadPackageWhitelist(helper), authTypeWhitelist,
          typesGetter.getAuthenticatorTypes(helper.context));
    }
  }
}
