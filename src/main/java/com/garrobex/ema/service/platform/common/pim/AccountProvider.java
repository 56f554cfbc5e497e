/*
 * Keeps one process-wide instance, built on the first getInstance call from that call's context
 * and requester. Later calls return the same object and ignore their arguments.
 */
package com.garrobex.ema.service.platform.common.pim;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;

import app.config.PermissionDeclinedException;
import app.config.PermissionRequester;

// Provides the device accounts from the Android AccountManager after requesting the accounts permission.
public final class AccountProvider {
    private static AccountProvider instance;
    private final AccountManager accountManager;
    private final PermissionRequester permissionRequester;

    private AccountProvider(final Context context, final PermissionRequester permissionChecker) {
        accountManager = AccountManager.get(context);
        permissionRequester = permissionChecker;
    }

    public static synchronized AccountProvider getInstance(final Context context, final PermissionRequester permissionChecker) {
        // The method is synchronized, so concurrent first calls cannot build two instances.
        if (instance == null) {
            instance = new AccountProvider(context, permissionChecker);
        }
        return instance;
    }

    @SuppressLint("MissingPermission")
    public Account[] getAccounts() throws PermissionDeclinedException {
        // The permission is requested before every read. The result is whatever the AccountManager
        // lists, which may be an empty array.
        permissionRequester.requestPermission("android.permission.GET_ACCOUNTS");
        return accountManager.getAccounts();
    }
}
