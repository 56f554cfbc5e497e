/*
 * Collects an enrollment server address and passes it on to the login-password screen, or starts a
 * QR scan whose data leads to the pending or login screen. The three launch flags read in onCreate
 * are forwarded on every outgoing intent. onActivityResult routes by request code: 0 is the login
 * screen, 2 is the screen opened after a scan, and any other code is treated as a QR scan result.
 * Results flow back to this activity's caller through setResult before finish.
 */
package com.garrobex.ema.ui.enrollment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovia.mobilefusion.client.R;

import dialogs.ActivityHelper;
import dialogs.DialogHelper;

import logging.ReportLogger;

public class EnrollmentServerActivity extends Activity {

    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////
    private final ReportLogger logger = ReportLogger.getInstance();

    private EditText serverInput;

    /**
     * Copied from the launch intent in onCreate, defaulting to false, and then forwarded unchanged
     * to the next screen.
     */
    private boolean synchronousAuthLaunch = false;
    private boolean shouldMigrateAccount = false;
    private boolean returnResult = false;

    ///////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////

    private void proceedToLogin() {
        // Trimmed, so surrounding spaces never reach the login screen.
        final String server = serverInput.getText().toString().trim();

        // Start the Log In Activity
        final Intent intent = new Intent(this, EnrollmentLoginPasswordActivity.class);
        intent.putExtra("hide_license_info", true);
        intent.putExtra("isSynchronousAuthLaunch", synchronousAuthLaunch);
        intent.putExtra("shouldMigrateAccount", shouldMigrateAccount);
        intent.putExtra("KEY_RETURN_RESULT", returnResult);
        intent.putExtra("Server", server);
        // put discovery email address to intent which will start EnrollmentLoginPasswordActivity
        final String discoveryEmailAddress = getIntent().getStringExtra("DiscoveryEmail");
        intent.putExtra("DiscoveryEmail", discoveryEmailAddress);

        // Request code 0 routes the outcome to the first case of onActivityResult.
        startActivityForResult(intent, 0);
    }

    private void onQrCodeClick(View v) {
        QrEnrollmentHelper.startQrScan(this);
    }

    private void onNextClick(View v) {
        proceedToLogin();
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                // Blank input with Done falls through to return false, so the event is not
                // consumed and the editor's default handling runs.
                if (TextUtils.isEmpty(serverInput.getText().toString().trim())) {
                    break;
                }
                proceedToLogin();
                return true;

            default:
                break;
        }

        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Override Activity Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        logger.log(ReportLogger.debugLevel, getClass(), "onActivityResult:requestCode" + requestCode + ", resultCode" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // Result code 5 with a non-empty Server puts that value back in the field and
                // keeps this screen open; an empty value also keeps it open, unchanged.
                if (5 == resultCode) {
                    final String server = data.getStringExtra("Server");
                    if (TextUtils.isEmpty(server)) {
                        return;
                    }
                    serverInput.setText(server);
                    return;
                }
                // A cancelled login returns the user here instead of closing this screen.
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                setResult(resultCode, data);
                break;

            default:
                try {
                    // Reached for any request code other than 0 and 2; a null result means the
                    // scan was cancelled, and the activity stays open.
                    Bundle extras = QrEnrollmentHelper.parseQrResult(requestCode, resultCode, data);
                    if (extras == null) {
                        logger.log(ReportLogger.infoLevel, getClass(), "onActivityResult - result contents are null - user cancelled out of QR code scanning");
                        return;
                    }

                    Intent intent;
                    // Scanned data with a Password key goes straight to the pending screen;
                    // otherwise the login screen opens with doNotHavePassword set.
                    if (extras.containsKey("Password")) {
                        intent = new Intent(this, EnrollmentPendingActivity.class);
                    } else {
                        intent = new Intent(this, EnrollmentLoginPasswordActivity.class);
                        intent.putExtra("hide_license_info", true);
                        intent.putExtra("doNotHavePassword", true);
                    }

                    intent.putExtras(extras);
                    intent.putExtra("isSynchronousAuthLaunch", synchronousAuthLaunch);
                    intent.putExtra("shouldMigrateAccount", shouldMigrateAccount);
                    intent.putExtra("isBulkEnrollment", false);


                    // In return-result mode the built intent is handed back as result data instead
                    // of being started.
                    if (this.returnResult) {
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        return;
                    } else {
                        startActivityForResult(intent, 2);
                    }
                } catch (InvalidQrCodeException e) {
                    logger.log(ReportLogger.infoLevel, getClass(), e.internalMessage);
                    Toast.makeText(this, e.errorCode.getErrorMessage(getResources()), Toast.LENGTH_LONG).show();
                    // After showing the error message, a new scan starts so the user can retry.
                    QrEnrollmentHelper.startQrScan(this);
                }
                // Returns here so the shared finish() below runs only after case 0 or case 2
                // breaks.
                return;

            case 2:
                //noinspection ConstantConditions
                if (5 == resultCode) {
                    final String server = data.getStringExtra("Server");
                    if (TextUtils.isEmpty(server)) {
                        return;
                    }
                    serverInput.setText(server);
                    return;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancel from the follow-up screen becomes result code 10 for this
                    // activity's caller, and the activity still finishes.
                    setResult(10);
                } else {
                    setResult(resultCode, data);
                }
                break;
        }

        finish();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Override Activity Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogHelper.initGoodSdk(getApplicationContext(), this);
        synchronousAuthLaunch = getIntent().getBooleanExtra("isSynchronousAuthLaunch", false);
        shouldMigrateAccount = getIntent().getBooleanExtra("shouldMigrateAccount", false);
        returnResult = getIntent().getBooleanExtra("KEY_RETURN_RESULT", false);

        setContentView(R.layout.enrollment_server);
        // Activity Header related
        ActivityHelper.setActivityTitle(this, R.string.enrollment_activation_title);
        ActivityHelper.setHelpAction(this, R.string.help_server_title, R.string.help_server_body);
        ActivityHelper.hideHomeButton(this);

        serverInput = findViewById(R.id.enrollment_server_edit_text);
        serverInput.setOnEditorActionListener(this::onEditorAction);
        final Button next = findViewById(R.id.enrollment_server_button_next);
        next.setOnClickListener(this::onNextClick);

        // Check if we have an initial value
        final String server = getIntent().getStringExtra("Server");
        if (!TextUtils.isEmpty(server)) {
            serverInput.setText(server);
        } else {
            // Next starts disabled when no server was passed in; the text watcher added below
            // takes over enabling it from then on.
            next.setEnabled(false);
        }

        // Add listener on server input to toggle the next button
        final TextWatcher textWatcher = ActivityHelper.createEnableWatcher(next);
        serverInput.addTextChangedListener(textWatcher);
        ImageView qrScanButton = findViewById(R.id.qr_code_scan);
        qrScanButton.setOnClickListener(this::onQrCodeClick);
    }
}
