/*
 * Adds a Google account through AccountManager and broadcasts whether it succeeded. onCreate
 * records the installed Play Services version and starts the add, and the callback finishes the
 * activity on success. On an authenticator error it retries once if Play Services now reports a
 * newer version. The retry waits up to two minutes for a package-replaced broadcast for Play
 * Services before calling addGoogleAccount again. In all other failure cases an error dialog
 * appears, and its OK button reports failure and finishes. The handler, receiver, progress dialog
 * and accountAdded flag are shared by these steps and torn down in onDestroy.
 */
package com.garrobex.ema.service.platform.afw.activation;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;
import com.google.android.gms.common.GoogleApiAvailability;
import com.brarovia.mobilefusion.client.R;

import broadcast.BroadcastRegistrar;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import dialogs.DialogHelper;

import logging.ReportLogger;

public class AfwAddAccountActivity extends Activity {

	private final ReportLogger logger = ReportLogger.getInstance();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single Runnable instance, so the same reference can be posted and later removed.
	 */
	private final Runnable timeoutRunnable = this::onTimeout;
	/**
	 * Read once in onCreate and compared with a fresh reading after an authenticator error.
	 */
	private int playServicesVersion;
	private AlertDialog progressDialog;
	private boolean accountAdded = false;
	/**
	 * Allows one update-triggered retry; it is cleared before the wait begins, so a second
	 * authenticator error goes straight to the error dialog.
	 */
	private boolean retryAllowed = true;
	private PackageReplacedReceiver packageReceiver;
	/**
	 * No handler is passed to addAccount, so AccountManager runs this callback on the main thread,
	 * where the dialogs and handler are touched.
	 */
	private final AccountManagerCallback<Bundle> accountCallback = new AccountManagerCallback<Bundle>() {
		@Override
		public void run(AccountManagerFuture<Bundle> future) {
            dismissProgressDialog();
			try {
				Bundle result = future.getResult();
				result.keySet();
				logger.log(ReportLogger.infoLevel, AccountManagerCallback.class, "Account added: " + result);
				accountAdded = true;
                sendAccountResult(true);
                finish();
                return;
            } catch (OperationCanceledException e) {
                logger.log(ReportLogger.warningLevel, AccountManagerCallback.class, "addAccount was canceled");
            } catch (IOException e) {
                logger.log(ReportLogger.warningLevel, AccountManagerCallback.class, "addAccount failed: " + e);
            } catch (AuthenticatorException e) {
                logger.log(ReportLogger.warningLevel, AccountManagerCallback.class, "addAccount failed: " + e);
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                int newPlayServicesVersion = googleApiAvailability.getApkVersion(getApplicationContext());
                logger.log(ReportLogger.debugLevel, AccountManagerCallback.class, "New Play Services version: " + newPlayServicesVersion +
                        ", old Play Services version: " + playServicesVersion);
                // Example: a version of 10 stored in onCreate and 12 read now, with retryAllowed
                // true, starts the wait. If the two readings are equal, the error dialog is shown
                // instead.
                if ((newPlayServicesVersion > playServicesVersion) && retryAllowed) {
                    retryAllowed = false;
                    logger.log(ReportLogger.debugLevel, AccountManagerCallback.class, "Google Play Services have been updated.");
                    registerPackageReceiver();
                    showProgressDialog();
                    // After two minutes onTimeout shows the error, unless a Play Services
                    // package-replaced broadcast removes this callback first.
                    handler.postDelayed(timeoutRunnable, TimeUnit.MINUTES.toMillis(2));
                    return;
                }
			}
            showErrorDialog();
        }
	};

    private class PackageReplacedReceiver extends EmaBroadcastReceiver {

        @Override
        protected boolean matchesAction(Intent eventData) {
            return Intent.ACTION_PACKAGE_REPLACED.equalsIgnoreCase(eventData.getAction());
        }


        @Override
        public void onEventReceived(Context context, Intent intent) {
            Uri packageUri = intent.getData();
            // Replacements of other packages are ignored; the scheme-specific part of the package:
            // URI is the package name.
            if ((packageUri != null) && "com.google.android.gms".equals(packageUri.getSchemeSpecificPart())) {
                // The timeout is removed before retrying, so it cannot show the error during the
                // second attempt.
                handler.removeCallbacks(timeoutRunnable);
                logger.log(ReportLogger.debugLevel, PackageReplacedReceiver.class, "Try to add the Google Domain account after Play Services update.");
                addGoogleAccount();
                unregisterPackageReceiver();
            }
        }
    }

    private void registerPackageReceiver() {
        IntentFilter packageReplacedFilter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        // ACTION_PACKAGE_REPLACED carries a package: data URI, so the filter needs this scheme to
        // match at all.
        packageReplacedFilter.addDataScheme("package");

        packageReceiver = new PackageReplacedReceiver();
        registerReceiver(packageReceiver, packageReplacedFilter);
    }

    private void onTimeout() {
        unregisterPackageReceiver();
        dismissProgressDialog();
        logger.log(ReportLogger.debugLevel, AccountManagerCallback.class, "Timeout expired. Display error dialog.");
        showErrorDialog();
    }

    /**
     * Resets accountAdded so that the value onDestroy reports matches the failure sent here.
     */
    private void onErrorDismissed(DialogInterface dialogInterface, int button) {
        dialogInterface.cancel();
        accountAdded = false;
        sendAccountResult(false);
        finish();
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = DialogHelper.createDefaultDialog(this);
        builder.setMessage(getResources().getString(R.string.error_afw_account_failure));
        // Not cancelable, so the OK button is the only way out, and it always reports failure.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onErrorDismissed(dialog, which));
        builder.show();
    }

    private void dismissProgressDialog() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Cleared so that showProgressDialog builds a new dialog next time.
            progressDialog = null;
        }
    }

    private void unregisterPackageReceiver() {
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }

    private void showProgressDialog() {
        // Keeps at most one progress dialog on screen.
        if ((progressDialog == null) || !progressDialog.isShowing()) {
            AlertDialog.Builder progressDialogBuilder = DialogHelper.createTitledProgressDialog(this, R.string.please_wait,
                    R.string.wait_while_goolge_services_updated_message, true, false);
            progressDialog = progressDialogBuilder.show();
        }
    }

    private void addGoogleAccount() {
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        Bundle options = new Bundle();

		//Get the Google User ID to add account with
        String googleUserIdToAddAccountWith = getIntent().getStringExtra("userGoogleId");
        // Without a Google user id, the add runs with no preset account name.
        if (!TextUtils.isEmpty(googleUserIdToAddAccountWith)) {
            options.putString(AccountManager.KEY_ACCOUNT_NAME, googleUserIdToAddAccountWith);
        }
        logger.log(ReportLogger.debugLevel, AccountManagerCallback.class, "Call addAccount");
        // Passing this activity lets AccountManager start the authenticator's screens itself; the
        // outcome arrives in accountCallback.
        accountManager.addAccount("com.google", null, null, options, this, accountCallback, null);
    }

    private void sendAccountResult(boolean accountAdded) {
        Intent resultIntent = new Intent("ACTION.SET_GOOGLE_ACCOUNT_RESULT_AND_RESUME");
        resultIntent.putExtra("googleAccountResultKey", accountAdded);
        // Receivers read the outcome from googleAccountResultKey.
        BroadcastRegistrar.getInstance(getApplicationContext()).sendBroadcast(resultIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.black_layout);
        DialogHelper.initGoodSdk(getApplicationContext(), this);

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        playServicesVersion = googleApiAvailability.getApkVersion(getApplicationContext());

        logger.log(ReportLogger.debugLevel, getClass(), "Play Services version: " + playServicesVersion);
        addGoogleAccount();
    }

    @Override
	protected void onDestroy() {
        // The receiver and pending timeout are dropped first so neither fires after destruction.
        // Then the dialog is closed and the current accountAdded value is broadcast.
        unregisterPackageReceiver();
        handler.removeCallbacks(timeoutRunnable);

        dismissProgressDialog();
        sendAccountResult(accountAdded);
        super.onDestroy();
	}

}
