/*
 * Asks the user to confirm the device lock screen credential and reports the outcome through
 * PasswordTokenHandler and the EMA service. onCreate shows a thank-you dialog straight away when a
 * reset password token is already active for a managed activation. Otherwise it waits for the OK
 * button, which binds the service. Once the service is ready, confirmCredentials opens the system
 * credential screen, through KeyguardManager below API 30 or BiometricPrompt from API 30. A
 * confirmed credential sets authenticated, resumes the service and finishes, while a cancelled or
 * failed one prompts again.
 */
package com.garrobex.ema.ui.policy;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.EmaServiceConnector;
import com.garrobex.emalib.util.ManagementModes;
import com.brarovia.mobilefusion.client.R;
import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;

import activation.PasswordTokenHandler;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.concurrent.Executor;

import logging.ReportLogger;

import dialogs.DialogHelper;

public class ConfirmCredentialsActivity extends FragmentActivity {
    private final ReportLogger logger = ReportLogger.getInstance();
    private IEMAService remoteService;
    private EmaServiceConnector serviceClient;

    /**
     * Set only by a confirmed credential or the thank-you OK; while it stays false, onDestroy
     * calls notifyUnlocked itself, so every way out releases PasswordTokenHandler.
     */
    private boolean authenticated = false;

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires; it carries the pre-API 30 intent result into handleConfirmResult.
     */
    ActivityResultLauncher<Intent> confirmLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onConfirmResult(result)
    );

    /**
     * Shared by both credential paths. Any result other than RESULT_OK runs confirmCredentials
     * again, so the user is re-prompted until success, an error or the screen closing; on success
     * resume is called before finish, while onDestroy has not yet disconnected the service.
     */
    private void handleConfirmResult(int confirmResult) {
        if (confirmResult == RESULT_OK) {
            PasswordTokenHandler.notifyUnlocked();
            authenticated = true;
            invokeRemoteService();
            finish();
        } else {
            confirmCredentials();
        }
    }

    private void onServiceReady(IEMAService service) {
        remoteService = service;
        confirmCredentials();
    }

    private void onThankYouOk(DialogInterface d, int w) {
        PasswordTokenHandler.notifyUnlocked();
        authenticated = true;
        finish();
    }

    /**
     * The serviceClient check makes repeated taps bind only once; the prompt itself waits for
     * onServiceReady.
     */
    private void onOkClicked(View v) {
        if (serviceClient != null) {
            return;
        }
        serviceClient = EmaServiceConnector.create(getApplication());
        serviceClient.connect(this::onServiceReady);
    }

    private void onCancelClicked(View v) {
        finish();
    }

    private boolean isResetPasswordTokenActive2() {
        ComponentName adminName = new ComponentName("com.brarovia.mobilefusion.client",
                ClientDeviceAdminReceiver.class.getName());
        String activationType = getIntent().getStringExtra("activationType");
        // The reset password token is only checked for activation types that use it.
        if (ManagementModes.isAfwManaged(activationType)) {
            DevicePolicyManager dpm = getSystemService(DevicePolicyManager.class);
            // True means a reset password token is already set up for this admin, and both callers
            // then skip the credential prompt in favour of the thank-you dialog.
            return dpm.isResetPasswordTokenActive(adminName);
        }
        return false;
    }

    private void showThankYouDialog() {
        AlertDialog.Builder b = DialogHelper.createDefaultDialog(this);
        b.setTitle(R.string.confirm_credentials_thank_you_title);
        b.setMessage(R.string.confirm_credentials_thank_you_description);

        // Not cancelable, so OK is the only way out, and it marks the screen authenticated.
        b.setCancelable(false);
        b.setPositiveButton(R.string.ok, this::onThankYouOk);

        b.show();
    }

    private void showBiometricPrompt(String description) {
        logger.log(ReportLogger.infoLevel, this.getClass(), "createBiometricPrompt");

        Executor executor = ContextCompat.getMainExecutor(this);

        // Only the device credential is allowed, not biometrics, matching what the KeyguardManager
        // intent confirms below API 30.
        BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(R.string.confirm_credentials_os_dialog_title))
                        .setDescription(description)
                        .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                        .build();

        BiometricPrompt biometricPrompt = new BiometricPrompt(this,
                executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                logger.log(ReportLogger.infoLevel, ConfirmCredentialsActivity.class, "biometric auth successful");
                handleConfirmResult(RESULT_OK);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                logger.log(ReportLogger.warningLevel, ConfirmCredentialsActivity.class, "Biometric Auth failed (likely user cancelled)");
                // A failed attempt counts as a cancel, so handleConfirmResult shows the prompt
                // again.
                handleConfirmResult(RESULT_CANCELED);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                logger.log(ReportLogger.errorLevel, ConfirmCredentialsActivity.class, "Error ["+errorCode+"] : "+errString);
                // Any error closes this screen.
                PasswordTokenHandler.notifyUnlocked();
                // Left false, so onDestroy calls notifyUnlocked once more as the screen closes.
                authenticated = false;
                finish();
            }
        });

        biometricPrompt.authenticate(promptInfo);
    }

    private void confirmCredentials() {

        // Rechecked on every prompt, so a token that has become active ends the loop with the
        // thank-you dialog.
        if(isResetPasswordTokenActive2()) {
            showThankYouDialog();
        } else {
            KeyguardManager km = getSystemService(KeyguardManager.class);
            String description = getString(R.string.confirm_credentials_os_dialog_description);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                logger.log(ReportLogger.infoLevel, this.getClass(), "Using old createConfirmDeviceCredentialIntent method");

                Intent i = km.createConfirmDeviceCredentialIntent(getString(R.string.confirm_credentials_os_dialog_title),
                        description);

                // KeyguardManager returns null when no secure lock screen is set, so there is
                // nothing to confirm; finishing lets onDestroy call notifyUnlocked.
                if (i == null) {
                    finish();
                    return;
                }
                confirmLauncher.launch(i);
            } else {
                showBiometricPrompt(description);
            }
        }
    }

    private void invokeRemoteService() {
        try{
            remoteService.resume();
        } catch (RemoteException | NullPointerException ex){
            logger.log(ReportLogger.warningLevel, this.getClass(), ex.getMessage());
        }
    }

    private void onConfirmResult(ActivityResult result) {
        handleConfirmResult(result.getResultCode());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogHelper.initGoodSdk(getApplicationContext(), this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.confirm_credentials);

        Button okButton = findViewById(R.id.button_ok_credentials);
        Button cancelButton = findViewById(R.id.button_cancel_credentials);

        // With a token already active the buttons are hidden and the service is never bound.
        if(isResetPasswordTokenActive2()){
            okButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            showThankYouDialog();
        } else {
            // AFW_USER_PRIVACY in any letter case selects the _up text; every other value, null
            // included, selects the _wso text.
            String activationType = getIntent().getStringExtra("activationType");
            ((TextView) findViewById(R.id.confirm_credentials_body)).setText(
                    getString("AFW_USER_PRIVACY".equalsIgnoreCase(activationType) ? R.string.confirm_credentials_description_up : R.string.confirm_credentials_description_wso));
            cancelButton.setOnClickListener(this::onCancelClicked);
            okButton.setOnClickListener(this::onOkClicked);
        }
    }

    @Override
    protected void onDestroy() {

        // A configuration change recreates the activity, so the outcome is left to the new
        // instance.
        if (!isChangingConfigurations()) {
            if (!authenticated) {
                PasswordTokenHandler.notifyUnlocked();
            }
        }

        // Null unless OK was tapped.
        if (serviceClient != null)
            serviceClient.disconnect();
        super.onDestroy();
    }
}
