/*
 * Drives device activation through GDAndroid, then hands off to DeviceInfoManager, showing a
 * progress dialog and a retry/close error dialog along the way. GoodViewModel posts a plain
 * SUCCESS once its service connects. That makes init either finish (already activated) or request
 * an access key. A result carrying a Bundle feeds activateWithGood, which registers authListener
 * and starts programmatic activation. An authorized event leads to activateIntune, whose result
 * callback finishes the activity once GD reports activation. A not-authorized event, a failed
 * result or an exception shows the error dialog instead.
 */
package com.garrobex.ema.ui.good;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.profiles.ProfileSettingsActivity;
import com.garrobex.intunedeviceinfolib.DeviceInfoManager;
import com.garrobex.intunedeviceinfolib.callbacks.GetEASIDCallback;
import com.garrobex.intunedeviceinfolib.utility.AppIdentifier;
import com.solmetro.gd.ApplicationState;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppEvent;
import com.solmetro.gd.GDAppEventType;
import com.brarovia.mobilefusion.client.R;

import app.gd.GdEventDispatcher;
import app.gd.GdEventListener;

import auth.AuthInitStatus;

import logging.ReportLogger;

import state.GoodActivationState;

import kotlin.Unit;

import dialogs.DialogHelper;

public final class GoodActivity extends AppCompatActivity {
    private final ReportLogger logger = ReportLogger.getInstance();
    private AlertDialog errorDialog;
    private AlertDialog progressDialog;
    private GoodViewModel viewModel;
    /**
     * Removes itself on either outcome, so one activation attempt triggers activateIntune or the
     * error dialog just once; other event types leave it registered until onDestroy.
     */
    private final GdEventListener authListener = new GdEventListener() {
        @Override
        public void onGDEvent(GDAppEvent gdAppEvent) {
            if (gdAppEvent.getEventType() == GDAppEventType.GDAppEventAuthorized) {
                GdEventDispatcher.getInstance().removeListener(this);
                activateIntune();
            } else if (gdAppEvent.getEventType() == GDAppEventType.GDAppEventNotAuthorized) {
                GdEventDispatcher.getInstance().removeListener(this);
                showErrorDialog(getString(R.string.error_good_activation_failure));
            }
        }
    };

    /**
     * Non-cancelable, so the user must pick Retry (negative button) or Close (positive button);
     * the message is set on each use in showErrorDialog.
     */
    private AlertDialog buildErrorDialog() {
        AlertDialog.Builder alertDialogBuilder = DialogHelper.createDefaultDialog(this);
        String closeText = getString(R.string.close_button);
        String retryText = getString(R.string.retry);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(getString(R.string.good_activation_error_title));
        alertDialogBuilder.setNegativeButton(retryText, this::onRetryClicked);
        alertDialogBuilder.setPositiveButton(closeText, this::onCloseClicked);
        return alertDialogBuilder.create();
    }

    private void hideProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void activateWithGood(Bundle accessKeyResultBundle) {
        logger.log(ReportLogger.infoLevel, GoodActivity.class, "Starting to activate with Good");
        // Already activated: nothing to do, and authListener is not registered.
        if (GDAndroid.getInstance().isActivated(getApplicationContext())) {
            return;
        }
        logger.log(ReportLogger.infoLevel, GoodActivity.class, "Starting Good programmatic activity init");
        Bundle activationParameterBundle = new Bundle();
        String accessKey = accessKeyResultBundle.getString("accessCode");
        String userId = accessKeyResultBundle.getString("userId");
        String nocAddress = accessKeyResultBundle.getString("devNocServerUrl");
        String activationUrl = accessKeyResultBundle.getString("activationUrl");
        activationParameterBundle.putString(ApplicationState.ActivationParameter.UserIdentifier.name(), userId);
        activationParameterBundle.putString(ApplicationState.ActivationParameter.AccessKey.name(), accessKey);
        activationParameterBundle.putBoolean(ApplicationState.ActivationParameter.ShowUserInterface.name(), true);
        // accessCode and userId are passed even when null, but the NOC and enrollment addresses
        // are added only when present.
        if (nocAddress != null) {
            activationParameterBundle.putString(ApplicationState.ActivationParameter.NOCAddress.name(), nocAddress);
        }
        if (activationUrl != null) {
            activationParameterBundle.putString(ApplicationState.ActivationParameter.EnrollmentAddress.name(), activationUrl);
        }
        // The listener is added before programmaticActivityInit, so an authorization event raised
        // while that call runs still reaches it.
        GdEventDispatcher.getInstance().addListener(authListener);
        GDAndroid.getInstance().programmaticActivityInit(this, activationParameterBundle);
    }

    private void onAccessKeyResult(AsyncResult<Bundle> result) {
        // A null result or a failed state goes to the error dialog. Success with null data is the
        // signal GoodViewModel posts on service connection and starts init(). Success with a
        // Bundle carries the access key.
        if (result != null && result.isSuccess()) {
            if (result.getData() == null) {
                init();
            } else {
                // Exceptions from reading the bundle or starting activation become the error
                // dialog instead of escaping the LiveData observer.
                try {
                    activateWithGood(result.getData());
                } catch (Exception e) {
                    logger.log(ReportLogger.warningLevel, GoodActivity.class, "Exception occurred during Good activation.", e);
                    showErrorDialog(getString(R.string.error_good_activation_failure));
                }
            }
        } else {
            showErrorDialog(getString(R.string.error_good_activation_failure));
        }
    }

    private void onCloseClicked(DialogInterface dialogInterface, int dialogId) {
        dialogInterface.dismiss();
        finish();
        startActivity(new Intent(GoodActivity.this, ProfileSettingsActivity.class));
    }

    /**
     * Retry requests a new access key directly, without init's activation check or the progress
     * dialog.
     */
    private void onRetryClicked(DialogInterface dialogInterface, int dialogId) {
        dialogInterface.dismiss();
        requestGoodCredentials();
    }

    //try to activate the device to intune
    private void activateIntune() {
        logger.log(ReportLogger.debugLevel, GoodActivity.class, "activate intune");
        // Results go to onIntuneResult, EAS ID requests to sendEasIdReply, and UI context requests
        // to a GoodUiContextCallback bound to this activity.
        DeviceInfoManager.Companion.getInstance()
                .initializeWithAppIdentifier(
                        AppIdentifier.UEM,
                        this,
                        result -> onIntuneResult(result),
                        callback -> sendEasIdReply(callback),
                        new GoodUiContextCallback(this));
    }

    // we send null
    private static void sendEasIdReply(GetEASIDCallback.EASIDReceivedCallback easIdReceivedCallback){
        // A null callback is ignored; otherwise it is always answered without an ID.
        if (easIdReceivedCallback != null) {
            easIdReceivedCallback.onEasIdReceived(null);
        }

    }

    /**
     * If GD is not activated by now, the activity stays open.
     */
    private Unit onIntuneResult(AuthInitStatus result) {
        logger.log(ReportLogger.debugLevel, GoodActivity.class,"intune callback received - result = " + result);
        finishIfActivated();
        return null;
    }

    private void showProgressDialog() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void requestGoodCredentials() {
        viewModel.requestAccessKey();
    }

    /**
     * Records the activated state in GoodActivationState before finishing; does nothing when not
     * activated.
     */
    private void finishIfActivated() {
        if (GDAndroid.getInstance().isActivated(getApplicationContext())) {
            logger.log(ReportLogger.debugLevel, GoodActivity.class, "Refreshing display: Device is GD activated; we are done");
            GoodActivationState.setActivated(true);
            finish();
        }
    }

    /**
     * The dialog is built once and reused; while it is visible, a new message is dropped.
     * BadTokenException means the window token is gone, so the activity just finishes.
     */
    private void showErrorDialog(String errorMessage) {
        try {
            hideProgressDialog();
            if (errorDialog == null) {
                errorDialog = buildErrorDialog();
            }
            if (!errorDialog.isShowing()) {
                errorDialog.setMessage(errorMessage);
                errorDialog.show();
            }
        } catch (WindowManager.BadTokenException e) {
            logger.log(ReportLogger.warningLevel, GoodActivity.class, "Unable to display error dialog since activity has been closed");
            finish();
        }
    }

    private void init() {
        if (GDAndroid.getInstance().isActivated(getApplicationContext())) {
            try {
                // An NPE from updateContainerId(false) is logged and does not prevent finish().
                viewModel.updateContainerId(false);
            } catch (NullPointerException e) {
                logger.log(ReportLogger.warningLevel, GoodActivity.class, "Error occurs while updating container id", e);
            }
            finish();
        } else {
            showProgressDialog();
            // activateWithGood will be called upon successful receipt of credentials.
            logger.log(ReportLogger.infoLevel, GoodActivity.class, "Starting request good credentials job");
            requestGoodCredentials();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.black_layout);
        DialogHelper.activateGoodSdk(getApplicationContext(), this, false);
        // progressDialog must exist before the observer is attached, because result handling calls
        // show and hide on it without a null check.
        progressDialog = DialogHelper.createTitledProgressDialog(this, R.string.loading_wait_dialog_title, R.string.please_wait, true, false).create();
        viewModel = new ViewModelProvider(this).get(GoodViewModel.class);
        // A new observer receives the latest value, so after recreation the last result is handled
        // again.
        viewModel.getResultLiveData().observe(this, result -> onAccessKeyResult(result));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers destruction before either authorization event arrives.
        GdEventDispatcher.getInstance().removeListener(authListener);
    }
}
