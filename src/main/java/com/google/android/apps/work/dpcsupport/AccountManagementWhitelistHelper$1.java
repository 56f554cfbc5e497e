/*
 * Saves a new package whitelist with its admin, then applies it together with the stored
 * authenticator-type whitelist.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;

import java.util.Set;

/**
 * Runnable that stores the package whitelist and applies the account management policy.
 */
class AccountManagementWhitelistHelper$1 implements Runnable {
  AuthenticatorTypesGetter typesGetter;

  ComponentName admin;

  Set packageWhitelist;

  AccountManagementWhitelistHelper helper;

  @Override
  public void run() {
    // A null list, which clears the stored one, skips the support check; a non-null list is
    // neither saved nor applied when enforcement is unsupported.
    if (packageWhitelist == null || AccountManagementWhitelistHelper.supportsEnforcement(helper)) {
      AccountManagementWhitelistHelper.savePackageWhitelist(helper, admin, packageWhitelist);
      AccountManagementWhitelistHelper.applyPolicy(helper, admin, packageWhitelist,
          AccountManagementWhitelistHelper.loadAuthTypeWhitelist(helper),
          typesGetter.getAuthenticatorTypes(helper.context));
    }
  }
}
