package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * Adds a work account after checking that Play Store, Play Services and the work account authenticator are ready.
 * Results are reported through the callback passed into {@link #addAccount}.
 */
class WorkAccountProvisioner {

  private final Context context;
  private final ComponentName componentName;
  private final DevicePolicyManagerHelper policyManagerHelper;
  private final WorkAccountApiHelper apiHelper;
  /**
   * Replaced on every addAccount call; the report helpers always use the callback stored most
   * recently.
   */
  private WorkAccountAddedCallback callback;

  WorkAccountProvisioner(Context context, ComponentName componentName) {
    this(context, componentName, new WorkAccountApiHelper(context));
  }

  /**
   * The same apiHelper both enables the authenticator and adds the account.
   */
  WorkAccountProvisioner(Context context, ComponentName componentName, WorkAccountApiHelper apiHelper) {
    this.context = context;
    this.componentName = componentName;
    this.apiHelper = apiHelper;
    policyManagerHelper = new DevicePolicyManagerHelper(context);
  }

  private void reportAccountAdded(Account account) {
    callback.onSuccess(account, "");
  }

  private void reportFailure(WorkAccountAddedCallback.Error error, Exception exception) {
    callback.onFailure(error, exception);
  }

  private void reportError(WorkAccountAddedCallback.Error error) {
    callback.onError(error);
  }

  /**
   * Attempts to add a work account with the provided token. If an account is created, the provided {@code callback}
   * is invoked with the account via {@link WorkAccountAddedCallback#onSuccess(Account, String)}.
   *
   * @param token             The token to add the account with.
   * @param minQualityVersion The minimum Play Services version required.
   * @param callback          The callback that should be invoked when success/failure occurs.
   */
  void addAccount(final String token, final int minQualityVersion, final WorkAccountAddedCallback callback) {
    // Stored before any check so that every early return below can report through it.
    this.callback = callback;
    // Null or empty tokens are rejected before any package is inspected, and go to onError with no
    // exception.
    if (TextUtils.isEmpty(token)) {
      Log.e("dpcsupport", "Token may not be empty");
      reportError(WorkAccountAddedCallback.Error.EMPTY_TOKEN);
      return;
    }

    // The checks run in this order, and the first one that fails is the only one reported: Play
    // Store installed, Play Services installed, Play Store version, Play Services version, then
    // authenticator.
    final PackageVersionUtils packageVersionUtils = new PackageVersionUtils(context);
    if (!packageVersionUtils.isPlayStoreInstalled()) {
      Log.e("dpcsupport", "Play Store not installed.");
      reportFailure(WorkAccountAddedCallback.Error.FAILED_PRECONDITION, new IllegalStateException("Play Store not installed."));
      return;
    }

    if (!packageVersionUtils.isPlayServicesInstalled()) {
      Log.e("dpcsupport", "Play Services not installed.");
      reportFailure(WorkAccountAddedCallback.Error.FAILED_PRECONDITION, new IllegalStateException("Play Services not installed."));
      return;
    }

    if (!packageVersionUtils.isPlayStoreAtRequiredVersion()) {
      Log.e("dpcsupport", "Play Store not up to date. Call ensureWorkingEnvironment before adding an account.");
      reportFailure(WorkAccountAddedCallback.Error.FAILED_PRECONDITION, new IllegalStateException("Play Store not up to date."));
      return;
    }

    // Only the Play Services minimum comes from the caller. The Play Store requirement is decided
    // inside PackageVersionUtils.
    if (!packageVersionUtils.isPlayServicesAtLeast(minQualityVersion)) {
      Log.e("dpcsupport", "Play Services not up to date. Call ensureWorkingEnvironment before adding an account.");
      reportFailure(WorkAccountAddedCallback.Error.FAILED_PRECONDITION, new IllegalStateException("Play Services not up to date."));
      return;
    }

    // The authenticator must be enabled before addWorkAccount. A false result is reported as
    // FAILED_PRECONDITION.
    WorkAccountAuthenticatorEnabler enabler = new WorkAccountAuthenticatorEnabler(context, componentName, policyManagerHelper, apiHelper);
    if (enabler.enable() != null) {
      Log.e("dpcsupport", "Work account authenticator has not been enabled. Call ensureWorkingEnvironment before adding an account.");
      reportFailure(WorkAccountAddedCallback.Error.FAILED_PRECONDITION, new IllegalStateException("Work account authenticator has not been enabled."));
      return;
    }

    Account account = null;
    // A thrown exception goes to onFailure with that exception. A null account goes to onError
    // with the same code and no exception.
    try {
      account = apiHelper.addWorkAccount(token);
    } catch (Exception e) {
      reportFailure(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT, e);
      return;
    }

    if (account != null) {
      Log.i("dpcsupport", "Work account added.");
      reportAccountAdded(account);
    } else {
      reportError(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT);
    }
  }
}
