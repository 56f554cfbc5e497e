/*
 * Lets the user set up or update a smart credential in two ways: typing a name, id and password,
 * or scanning a QR code and then entering its password. Both paths show a progress dialog and hand
 * the work to SmartCredentialConfigViewModel, which posts an AsyncResult back to onChanged; that
 * method dismisses the progress dialog and shows the outcome. The view model holds the name, id,
 * group and activated flag, so the screen is rebuilt from it after recreation. The activated flag
 * decides the button label, the progress text and whether the id is asked for.
 */
package com.garrobex.ema.ui.entrust;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.NavigationBarActivity;
import com.garrobex.ema.ui.enrollment.AnyOrientationCaptureActivity;
import com.garrobex.ema.ui.widget.PasswordEditText;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.SecureCharValue;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.brarovia.mobilefusion.client.R;

import dialogs.DialogHelper;
import dialogs.DialogOptions;
import logging.ReportLogger;

/**
 * Observes the view model's result LiveData itself, so onChanged receives each activation and save
 * outcome while the activity is at least started.
 */
public class SmartCredentialConfigActivity extends NavigationBarActivity implements Observer<AsyncResult<Boolean>> {

    private final ReportLogger logger = ReportLogger.getInstance();

    private EditText idEdit;
    private EditText nameEdit;
    private PasswordEditText passwordEdit;
    private SmartCredentialConfigViewModel viewModel;

    private void onQrScanClick(View v) {
        startQrScan();
    }

    /**
     * Uses the scanner's default request code, so the result arrives in onActivityResult;
     * orientation is left unlocked and AnyOrientationCaptureActivity is used so the scanner
     * follows device rotation.
     */
    private void startQrScan() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
        integrator.setDesiredBarcodeFormats("QR_CODE");
        integrator.setPrompt(getString(R.string.smart_credentials_qr_desc));
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(true);
        integrator.initiateScan();
    }

    /**
     * Non-cancelable dialog whose only button finishes the activity; skipped with a warning log
     * while the activity is finishing.
     */
    private void showImportErrorDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = DialogHelper.createDefaultDialog(this);

            alertDialogBuilder.setCancelable(false)
                    .setTitle(getString(R.string.smart_credentials_import_error_title))
                    .setMessage(getString(R.string.smart_credentials_import_common_error_message))
                    .setPositiveButton(getString(R.string.smart_credentials_import_error_close_button), this::onImportErrorClosed)
                    .show();
        } else {
            logger.log(ReportLogger.warningLevel, getClass(), "Dialog ignored because activity is closing");
        }
    }

    /**
     * closeActivity decides whether dismissing also finishes the activity: onChanged passes true
     * after success or a certificate error and false for other errors, so the user can correct the
     * form and try again.
     */
    private void showResultDialog(String text, boolean closeActivity) {
        if (!isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = DialogHelper.createDefaultDialog(this);
            String okString = getResources().getString(R.string.ok);
            alertDialogBuilder.setMessage(text)
                    .setPositiveButton(okString, ((di, i) -> onResultDialogClosed(closeActivity, di, i)))
                    .setCancelable(false)
                    .show();
        } else {
            logger.log(ReportLogger.warningLevel, getClass(), "Dialog ignored because activity is closing");
        }
    }

    /**
     * Cancelling drops the scanned contents; nothing reaches the view model.
     */
    private void onQrCancelClick(Dialog dialog, View v) {
        dialog.dismiss();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * The dialog stays open with a field error until a non-empty password is typed; only then is
     * activation started, orientation released and the dialog closed.
     */
    private void onQrOkClick(Dialog dialog, String text, View v) {
        PasswordEditText qrPasswordEditText = dialog.findViewById(R.id.qr_password_edit_text);
        if (qrPasswordEditText.getPassword().isEmpty()) {
            qrPasswordEditText.setError(getString(R.string.required_field));
        } else {
            // The password object passes to the view model, which wipes it once the service
            // answers or the call throws.
            activateCredential(text, qrPasswordEditText.getPassword());

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            dialog.dismiss();
        }
    }

    /**
     * Wraps the raw QR text as the data URI of an otherwise empty Intent, which the view model
     * sends to the service with the current group name.
     */
    private void activateCredential(final String contents, final SecureCharValue qrPassword) {
        final Intent credentialIntent = new Intent();
        credentialIntent.setData(Uri.parse(contents));
        int actionString = viewModel.isActivated() ? R.string.smart_credentials_updating_message : R.string.smart_credentials_activating_message;
        showProgressDialog(actionString, R.string.please_wait);

        viewModel.activate(credentialIntent, qrPassword);
    }

    private void onImportErrorClosed(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }

    private void onResultDialogClosed(boolean closeActivity, DialogInterface dialog, int which) {
        dialog.cancel();
        if (closeActivity) {
            finish();
        }
    }

    /**
     * Checks every field before deciding, so each empty one shows its own error in one pass.
     */
    private void submitForm() {
        boolean validForm = true;
        final SecureCharValue password = passwordEdit.getPassword();

        if (password.isEmpty()) {
            passwordEdit.setError(getString(R.string.required_field));
            validForm = false;
        }

        String name = nameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            nameEdit.setError(getString(R.string.required_field));
            validForm = false;
        }

        // The id is only required before the credential has been activated
        String id = idEdit.getText().toString();
        if (!viewModel.isActivated() && TextUtils.isEmpty(id)) {
            idEdit.setError(getString(R.string.required_field));
            validForm = false;
        }

        if (validForm) {
            viewModel.setName(name);
            // An activated credential keeps the id it was opened with; its id field is hidden.
            if (!viewModel.isActivated()) {
                viewModel.setId(id);
            }
            // save takes over the password and wipes it on every outcome; the field is then
            // cleared.
            viewModel.save(password);
            passwordEdit.clearPassword();
        } else {
            dismissProgressDialog();
        }
    }

    /**
     * The progress dialog opens before validation, so submitForm dismisses it itself when the form
     * is invalid; otherwise onChanged dismisses it.
     */
    private void onActivateClick(View v) {
        int actionString = viewModel.isActivated() ? R.string.smart_credentials_updating_message : R.string.smart_credentials_activating_message;
        showProgressDialog(actionString, R.string.please_wait);
        submitForm();
    }

    /**
     * Supplies the layout, title and help subtitle key to NavigationBarActivity, with cancelable
     * set to false.
     */
    @Override
    protected DialogOptions getNavConfig() {
        DialogOptions config = new DialogOptions();
        config.setMessageResId(R.layout.smart_credentials_configuration);
        config.setSubtitle("profiles_help");
        config.setTitleResId(R.string.smart_credentials_config_title);
        config.setCancelable(false);
        return config;
    }

    /**
     * Dismisses the progress dialog for every outcome, then picks a message. Success with data
     * true returns RESULT_OK carrying the entered name under credential_name and closes after the
     * dialog; a certificate error also closes, and an import error shows a dialog that closes the
     * activity. Other failures, including a success whose data is false, keep the activity open.
     */
    @Override
    public void onChanged(AsyncResult<Boolean> result) {
        String errorMessage;
        dismissProgressDialog();

        if (result != null) {
            if (result.isSuccess() && result.getData()) {
                Intent intent = new Intent();
                intent.putExtra("credential_name", nameEdit.getText().toString());
                setResult(Activity.RESULT_OK, intent);
                showResultDialog(getString(R.string.smart_credentials_import_success), true);
                return;
            } else {
                logger.log(ReportLogger.debugLevel, getClass(), "Result error code: " + result.getErrorCode());
                logger.log(ReportLogger.debugLevel, getClass(), "Result error desc: " + result.getErrorMessage());
                if (result.getErrorCode() != null) {
                    ErrorCode errorCode = result.getErrorCode();
                    if (errorCode == ErrorCode.ERROR_CERTIFICATE) {
                        showResultDialog(getString(R.string.smart_credentials_error_ca_certs), true);
                        return;
                    } else if (errorCode == ErrorCode.ERROR_SMART_CREDENTIAL_IMPORT) {
                        showImportErrorDialog();
                        return;
                    }
                    // Invalid parameters map to the identity error text, unknown errors to the
                    // internal error text, and any other code to its own ErrorCode message.
                    if (errorCode == ErrorCode.ERROR_INVALID_PARAMETERS) {
                        errorMessage = getString(R.string.smart_credentials_identity_error);
                    } else {
                        if (errorCode == ErrorCode.UNKNOWN_ERROR) {
                            errorMessage = getString(R.string.smart_credentials_internal_error);
                        } else {
                            errorMessage = errorCode.getErrorMessage(getResources());
                        }
                    }
                } else {
                    errorMessage = getString(R.string.smart_credentials_internal_error);
                }
            }
        } else {
            logger.log(ReportLogger.debugLevel, getClass(), "No result");
            errorMessage = getString(R.string.smart_credentials_import_unknown_error);
        }

        showResultDialog(errorMessage, false);
    }

    /**
     * ViewModelProvider scopes the instance to this activity, so the same view model, with its
     * fields and pending flag, comes back after a configuration change.
     */
    @Override
    protected SmartCredentialConfigViewModel obtainViewModel() {
        return new ViewModelProvider(this)
                .get(SmartCredentialConfigViewModel.class);
    }

    /**
     * A scan with contents opens a password dialog bound to those contents; null contents mean the
     * user left the scanner and nothing more happens. When the library reports no scan result at
     * all, a new scan is started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            if (scanResult.getContents() != null) {
                final String contents = scanResult.getContents();
                // Locks the current orientation while the dialog is open; both dialog buttons set
                // it back to SCREEN_ORIENTATION_USER.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.smart_credentials_qr_password_dialog);

                Button okButton = dialog.findViewById(R.id.qr_code_ok);
                okButton.setOnClickListener((view) -> {
                    onQrOkClick(dialog, contents, view);
                });

                Button cancelButton = dialog.findViewById(R.id.qr_code_cancel);
                cancelButton.setOnClickListener((view) -> {
                    onQrCancelClick(dialog, view);
                });
                // getWindow can return null, so the request to show the keyboard for the password
                // field is guarded.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
                dialog.show();
            } else {
                logger.log(ReportLogger.infoLevel, getClass(), "onActivityResult - result contents are null - user cancelled out of QR code scanning");
            }
        } else {
            logger.log(ReportLogger.infoLevel, getClass(), "onActivityResult - result is null");
            startQrScan();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nameEdit = findViewById(R.id.smart_credential_config_name_edit);
        passwordEdit = findViewById(R.id.smart_credential_config_password_edit);
        idEdit = findViewById(R.id.smart_credential_config_id_edit);

        viewModel = obtainViewModel();

        // Initial state comes from the launching intent only on first creation
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            String credentialName = intent.getStringExtra("credential_name");
            if (!TextUtils.isEmpty(credentialName)) {
                viewModel.setName(credentialName);
            }
            viewModel.setGroupName(intent.getStringExtra("ucp_group_name"));
            viewModel.setActivated(intent.getBooleanExtra("credential_activated", false));

            // credential_id is read only for an activated credential; for a new one the user types
            // the id.
            if (viewModel.isActivated()) {
                viewModel.setId(intent.getStringExtra("credential_id"));
            }
        }

        if (!TextUtils.isEmpty(viewModel.getName())) {
            nameEdit.setText(viewModel.getName());
        }

        TextView groupNameText = findViewById(R.id.smart_credential_config_group_name_text);
        Button activateButton = findViewById(R.id.smart_credential_config_activate_button);

        groupNameText.setText(viewModel.getGroupName());

        // An activated credential shows the update label and hides the id field; otherwise a
        // previously set id is shown for editing.
        if (viewModel.isActivated()) {
            activateButton.setText(R.string.update);
            idEdit.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(viewModel.getId())) {
            idEdit.setText(viewModel.getId());
        }

        viewModel.getResultLiveData().observe(this, this);

        // A save or activation still outstanding after recreation gets its progress dialog back;
        // onChanged dismisses it when the result arrives.
        if (viewModel.isPending()) {
            int actionString = viewModel.isActivated() ? R.string.smart_credentials_updating_message : R.string.smart_credentials_activating_message;
            showProgressDialog(actionString, R.string.please_wait);
        }

        findViewById(R.id.qr_code_scan).setOnClickListener(this::onQrScanClick);
        activateButton.setOnClickListener(this::onActivateClick);
    }

    /**
     * Clears the password field whenever the activity is destroyed, rotation included.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        passwordEdit.clearPassword();
    }

    /**
     * Saves non-empty name and id under the same keys used for the launching intent's extras.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String name = nameEdit.getText().toString();
        if (!TextUtils.isEmpty(name)) {
            outState.putString("credential_name", name);
        }

        String id = idEdit.getText().toString();
        if (!TextUtils.isEmpty(id)) {
            outState.putString("credential_id", id);
        }
    }
}
