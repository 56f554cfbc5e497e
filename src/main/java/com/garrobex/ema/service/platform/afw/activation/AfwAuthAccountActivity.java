/*
 * Runs the Google enterprise account setup for an enrollment token taken from the launching intent
 * and reports the outcome by broadcast. onCreate builds an EnterpriseAccountSetup against this
 * activity's result registry and device admin component, registers it, then starts setup behind a
 * progress dialog. Every exit path broadcasts a result, dismisses the dialog and finishes the
 * activity: the ready callback, the failure callback, or an exception when setup starts.
 */
package com.garrobex.ema.service.platform.afw.activation;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultRegistry;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.apps.work.dpcsupport.EnterpriseAccount;
import com.google.android.apps.work.dpcsupport.EnterpriseAccountSetup;
import com.google.android.apps.work.dpcsupport.EnterpriseAccountSetupCallback;
import com.brarovia.mobilefusion.client.R;
import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;

import dialogs.DialogHelper;
import broadcast.BroadcastRegistrar;
import logging.ReportLogger;

/**
 * This activity is used to authenticate the Google account with the enrollment token
 * passed in the intent
 */
public class AfwAuthAccountActivity extends ComponentActivity {
    private androidx.appcompat.app.AlertDialog loadingDialog;
    private final ReportLogger logger = ReportLogger.getInstance();
    private EnterpriseAccountSetup accountSetup;

    /**
     * Both callbacks broadcast a result, dismiss the dialog and finish the activity.
     */
    private final EnterpriseAccountSetupCallback accountSetupCallback = new EnterpriseAccountSetupCallback() {
        @Override
        public void onAccountReady(@NonNull EnterpriseAccount account) {
            logger.log(ReportLogger.infoLevel, getClass(),
                "onAccountReady callback - " + account.shouldSkipEnrollmentTokenRetrieval());

            String accountEmail = account.getEmail();
            String accountUserId = account.getUserId();
            // A ready account is a successful setup, so the result flag is true and the
            // broadcast carries the email and user id.
            sendResult(true, accountEmail, accountUserId);
            dismissLoadingDialog();
            finish();
        }

        @Override
        public void onFailure(
            @NonNull EnterpriseAccountSetupCallback.ErrorStatus status,
            @Nullable Throwable e) {
            logger.log(ReportLogger.warningLevel, getClass(),
                "onFailure authenticating account - " + status.toString());
            // On failure only the status is logged; the broadcast carries no email or user id.
            sendResult(false, null, null);
            dismissLoadingDialog();
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.black_layout);
        DialogHelper.initGoodSdk(getApplicationContext(), this);

        ActivityResultRegistry activityResultRegistry = getActivityResultRegistry();
        ComponentName deviceAdminComponentName = new ComponentName(
            getApplicationContext(), ClientDeviceAdminReceiver.class);
        accountSetup = new EnterpriseAccountSetup(activityResultRegistry, this,
            deviceAdminComponentName, accountSetupCallback);
        // Registration is done in onCreate, before setup starts, so the setup can receive activity
        // results through the registry.
        accountSetup.register(this);
        startAccountSetup();
    }

    private void startAccountSetup() {
        // A missing extra gives a null token, which is passed on unchanged. Any exception from
        // startAccountSetup is reported as a failure.
        String authToken = getIntent().getStringExtra("userGoogleEnrollmentToken");
        showLoadingDialog();

        try {
            accountSetup.startAccountSetup(authToken);
        } catch (Exception e) {
            logger.logThrowable(ReportLogger.warningLevel, getClass(), "Exception adding account", e);
            sendResult(false, null, null);
            dismissLoadingDialog();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses first so that no showing dialog outlives the activity.
        dismissLoadingDialog();
        super.onDestroy();
    }

    private void showLoadingDialog() {
        // Skips creating a second dialog while one is already showing.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = DialogHelper
                .createTitledProgressDialog(
                    this,
                    R.string.loading_wait_dialog_title,
                    R.string.please_wait,
                    true,
                    false)
                .show();
        }
    }

    /**
     * Email and user id are added only when resultType is true; on failure receivers see just the
     * false flag.
     */
    private void sendResult(boolean resultType, String email,String userId) {
        Intent intent = new Intent("ACTION.SET_GOOGLE_ACCOUNT_RESULT_AND_RESUME");
        intent.putExtra("googleAccountResultKey", resultType);
        if (resultType) {
            intent.putExtra("googleAccountEmail", email);
            intent.putExtra("googleAccountUserId", userId);
        }
        BroadcastRegistrar.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    protected void dismissLoadingDialog() {
        // Clearing the field lets showLoadingDialog build a fresh dialog next time.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
