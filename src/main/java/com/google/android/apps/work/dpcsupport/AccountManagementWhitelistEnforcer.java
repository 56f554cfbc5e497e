/*
 * Re-applies the stored account management whitelist each time a package is added or changed, so
 * authenticators from new or updated apps are restricted as well. The receiver builds the helper's
 * enforcement task and runs it on an executor, holding the broadcast open with goAsync until the
 * task completes.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

public final class AccountManagementWhitelistEnforcer {

  /**
   * Receives broadcasts for changes in package state. Configures account management whitelist.
   */
  public static final class ContinuousEnforcer extends BroadcastReceiver {

    /**
     * Read by the helper on O and later; while this is false, new whitelists are not saved there.
     */
    static boolean registered;
    private final Executor executor;
    private final AuthenticatorTypesGetter typesGetter;

    public ContinuousEnforcer() {
      this(new HandlerThreadExecutor(), new AuthenticatorTypesGetter());
    }

    ContinuousEnforcer(Executor executor, AuthenticatorTypesGetter typesGetter) {
      this.executor = executor;
      this.typesGetter = typesGetter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        return;
      }
      String action = intent.getAction();
      boolean isPackageChanged = Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_CHANGED.equals(
          action);
      // Other actions and intents whose data is not a package URI are ignored.
      if (isPackageChanged && "package".equals(intent.getScheme())) {
        final PendingResult pendingResult = goAsync();
        AccountManagementWhitelistHelper helper = new AccountManagementWhitelistHelper(context);
        // done() runs when the task finishes, throws or is cancelled, so the pending broadcast is
        // always finished.
        FutureTask<Void> task = new FutureTask<Void>(
            helper.createEnforcementTask(typesGetter), null) {
          @Override
          protected void done() {
            pendingResult.finish();
          }
        };
        executor.execute(task);
      }
    }
  }
}
