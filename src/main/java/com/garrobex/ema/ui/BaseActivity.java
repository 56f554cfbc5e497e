/*
 * Base screen for the app's activities. On creation it marks the window secure and observes the
 * activation state from a view model. When the state is anything but ACTIVATED and the subclass
 * allows it, the app restarts at the splash screen. The class also owns one shared progress dialog
 * slot, an error dialog that closes the screen, and a cancel-activation dialog whose cancel button
 * leads into DevicePolicyWiper. Subclasses that override onCreate must call super, and can
 * override isSplashRedirectAllowed or obtainViewModel to change the redirect or the observed
 * model.
 */
package com.garrobex.ema.ui;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.brarovia.mobilefusion.client.R;

import state.ActivationState;

import app.factoryreset.DevicePolicyWiper;

import dialogs.DialogHelper;

import logging.ReportLogger;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Holds at most one progress or loading dialog: the show helpers reuse it while it is showing,
     * and dismissProgressDialog clears it.
     */
    protected AlertDialog progressDialog;
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * OK handler of the error dialog: it closes the dialog and then the whole activity, so any
     * error shown through showErrorDialog ends this screen.
     */
    private void onErrorDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private static void onGoBackClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Despite its name, this passes the DevicePolicyManager, the value 2, a null argument and the
     * component naming ClientDeviceAdminReceiver to DevicePolicyWiper.wipeDataForProfile. It is
     * reached only through the cancel-activation dialog.
     */
    private void requestDeviceAdmin() {
        DevicePolicyManager mDpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        DevicePolicyWiper.wipeDataForProfile(this,
                mDpm,
                2,
                null,
                new ComponentName(this,
                        "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
    }

    private void onRequestAdminClicked(DialogInterface dialog, int which) {
        requestDeviceAdmin();
    }

    /**
     * Failed results are ignored, so an error fetching the state leaves the user on the current
     * screen.
     */
    private void onActivationStateChanged(AsyncResult<ActivationState> result) {
        if (result.isSuccessful()) {
            ActivationState state = result.getData();
            if (!state.equals(ActivationState.ACTIVATED) && isSplashRedirectAllowed()) {
                logger.log(ReportLogger.debugLevel, getClass(), "Redirecting to splash screen activity");
                // we want to restart the application so no stack requiered
                Intent intent = new Intent(this, SplashScreenActivity.class);
                // CLEAR_TASK together with NEW_TASK drops every activity in the task, so the
                // splash screen becomes the only one and back navigation cannot return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }

    protected boolean isSplashRedirectAllowed() {
        return true;
    }

    /**
     * Uses the activity-scoped provider, so the same BaseViewModel and its service connection
     * survive configuration changes.
     */
    protected BaseViewModel obtainViewModel() {
        return new ViewModelProvider(this).get(BaseViewModel.class);
    }

    /**
     * The destructive choice sits on the negative button and the harmless go back on the positive
     * one.
     */
    protected void showCancelActivationDialog() {
        final AlertDialog.Builder cancelActivationDiaBuilder = DialogHelper.createDefaultDialog(this);
        cancelActivationDiaBuilder.setMessage(R.string.activation_cancel_warning);
        cancelActivationDiaBuilder.setNegativeButton(R.string.activation_cancel_button, this::onRequestAdminClicked);
        cancelActivationDiaBuilder.setPositiveButton(R.string.go_back, BaseActivity::onGoBackClicked);
        cancelActivationDiaBuilder.show();
    }

    /**
     * Only a showing dialog is dismissed and cleared. A non-null dialog that is no longer showing
     * is left in the field and replaced by the next show call.
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * When a dialog is already showing the call does nothing, so the existing dialog keeps its
     * title and message.
     */
    protected void showProgressDialog(final int titleResId, final int messageResId) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            final AlertDialog.Builder builder = DialogHelper.createTitledProgressDialog(this, titleResId, messageResId, true, false);
            progressDialog = builder.show();
        }
    }

    protected void showLoadingDialog() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            final AlertDialog.Builder builder = DialogHelper.createTitledProgressDialog(this, R.string.loading_wait_dialog_title, R.string.please_wait, true, false);
            progressDialog = builder.show();
        }
    }

    protected void showErrorDialog(String errorMsg) {
        // A finishing activity shows nothing. Otherwise the progress dialog is dismissed after the
        // error dialog appears, so the error takes its place.
        if (!isFinishing()) {
            AlertDialog.Builder dialogBuilder = DialogHelper.createDefaultDialog(BaseActivity.this)
                    .setCancelable(false)
                    .setTitle(R.string.error)
                    .setMessage(errorMsg)
                    .setPositiveButton(R.string.ok, this::onErrorDismissed);
            dialogBuilder.show();
            dismissProgressDialog();
        }
    }

    @CallSuper
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep the window content out of screenshots and the recents list
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE);

        // The observer is tied to this activity's lifecycle, and a recreated activity receives the
        // last posted state again, so it re-runs the redirect check.
        obtainViewModel().getActivationStateLiveData()
                .observe(this, this::onActivationStateChanged);
    }
}
