/*
 * Removes every com.google.work account through the work account API helper, after checking that
 * Play Services is installed and at least minQualityVersion. The callback given to
 * removeWorkAccounts is kept in a field that the report helpers read, so each call replaces it and
 * it must be set before any report. Failed checks go to onFailure with an IllegalStateException,
 * and any account left unremoved goes to onError.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

public class WorkAccountRemover {

  private final Context context;
  private final WorkAccountApiHelper accountApiHelper;
  private WorkAccountsRemovedCallback callback;

  /**
   * Uses a helper built from the context, while the second constructor lets a caller supply its
   * own.
   */
  WorkAccountRemover(Context context) {
    this(context, new WorkAccountApiHelper(context));
  }

  WorkAccountRemover(Context context, WorkAccountApiHelper accountApiHelper) {
    this.context = context;
    this.accountApiHelper = accountApiHelper;
  }

  private void reportSuccess() {
    callback.onSuccess();
  }

  /**
   * Returns true only if every removal returned true, and true for an empty array. The &= form
   * still calls removeWorkAccount for each account after a failure, so results true, false, true
   * give false.
   */
  private boolean removeAccounts(Account[] accounts) {
    if (accounts.length == 0) {
      return true;
    }

    boolean result = true;
    for (Account account : accounts) {
      result &= accountApiHelper.removeWorkAccount(account);
    }
    return result;
  }

  private void reportFailure(WorkAccountsRemovedCallback.Error error, Exception exception) {
    callback.onFailure(error, exception);
  }

  private void reportError(WorkAccountsRemovedCallback.Error error) {
    callback.onError(error);
  }

  /**
   * Removes all accounts of type {@code com.google.work}. If all of them are removed,
   * {@link WorkAccountsRemovedCallback#onSuccess()} will be invoked, otherwise
   * {@link WorkAccountsRemovedCallback#onError(WorkAccountsRemovedCallback.Error)}
   * will be invoked with an appropriate error code.
   *
   * @param minQualityVersion The minimum Play Services version required.
   * @param callback The callback that should be invoked when success/failure occurs.
   */
  void removeWorkAccounts(int minQualityVersion, WorkAccountsRemovedCallback callback) {
    // Stored first so every report path below can reach it.
    this.callback = callback;

    PackageVersionUtils packageVersionUtils = new PackageVersionUtils(context);
    if (!packageVersionUtils.isPlayServicesInstalled()) {
      Log.e("dpcsupport", "Play Services not installed.");
      reportFailure(WorkAccountsRemovedCallback.Error.FAILED_PRECONDITION, new IllegalStateException("Play Services not installed"));
      return;
    }

    if (!packageVersionUtils.isPlayServicesAtLeast(minQualityVersion)) {
      Log.e("dpcsupport", "Play Services not up to date. Call ensureWorkingEnvironment before removing accounts.");
      reportFailure(WorkAccountsRemovedCallback.Error.FAILED_PRECONDITION, new IllegalStateException(
          "Play Services not up to date. Call ensureWorkingEnvironment before removing accounts."));
      return;
    }

    AccountManager accountManager = AccountManager.get(context);
    Account[] accounts = accountManager.getAccountsByType("com.google.work");
    // True here means each account was removed or none existed, and that case reports success.
    boolean accountsNotRemoved = removeAccounts(accounts);
    if (accountsNotRemoved) {
      reportSuccess();
    } else {
      reportError(WorkAccountsRemovedCallback.Error.EXCEPTION_REMOVING_ACCOUNT);
    }
  }
}
