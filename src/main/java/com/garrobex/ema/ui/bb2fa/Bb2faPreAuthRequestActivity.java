/*
 * Lets the user ask for pre-authorization for a typed duration and forwards the outcome. The state
 * stream from Bb2faViewModel shows a progress dialog while in progress and, on success, fills and
 * reveals the form. On an error or any unlisted state it detaches both observers and shows an
 * error dialog, which ends updates for this screen. The request button hands the typed text and
 * the 24-hour setting to the view model. Its pre-auth stream then either opens
 * Bb2faPreAuthResultActivity with the returned message and finishes, or shows a one-time toast.
 */
package com.garrobex.ema.ui.bb2fa;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.BaseActivity;
import com.garrobex.ema.ui.Resource;
import com.garrobex.ema.ui.about.AboutActivity;
import com.garrobex.ema.ui.help.HelpActivity;
import com.garrobex.ema.uiservicecontract.Bb2faStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mobilefusion.client.R;

import dialogs.DialogHelper;
import logging.ReportLogger;

public class Bb2faPreAuthRequestActivity extends BaseActivity implements Observer<Resource<Bb2faStateData>> {

    private final ReportLogger logger = ReportLogger.getInstance();

    private View mainView;
    private Bb2faViewModel viewModel;
    private EditText durationField;
    private TextView maximumText;
    private Button requestButton;
    private Button cancelButton;
    /**
     * Holds the open progress dialog so dismissProgressDialog can close it; it is null when none
     * is shown.
     */
    private AlertDialog progressDialog4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogHelper.initGoodSdk(getApplicationContext(), this);
        setContentView(R.layout.bb2fa_preauth_request);

        setupActionBar();

        bindViews();

        viewModel = obtainViewModel();
        viewModel.getBb2faState().observe(this, this);
        viewModel.getPreAuthLiveData().observe(this, this::onRequestResult);
    }

    @Override
    protected Bb2faViewModel obtainViewModel() {
        return new ViewModelProvider(this).get(Bb2faViewModel.class);
    }

    private void bindViews() {
        mainView = findViewById(R.id.main_view);
        durationField = findViewById(R.id.bb2fa_pre_auth_req_duration_field);
        maximumText = findViewById(R.id.bb2fa_pre_auth_req_maximum);
        requestButton = findViewById(R.id.bb2fa_pre_auth_request_button);
        cancelButton = findViewById(R.id.bb2fa_pre_auth_cancel_button);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.bb2fa_pre_auth_title);
        }
    }

    @Override
    public void onChanged(Resource<Bb2faStateData> resource) {

        ErrorCode errorCode;

        // Case order does not matter in a switch, so default covers only states other than the
        // three named ones.
        switch (resource.getState()) {
            case IN_PROGRESS:
                showProgressDialog();
                break;
            case ERROR:
                errorCode = resource.getErrorCode();
                sendPreAuthRequest(errorCode.getErrorMessage(getResources()));
                break;
            default:
                errorCode = ErrorCode.UNKNOWN_ERROR;
                sendPreAuthRequest(errorCode.getErrorMessage(getResources()));
                break;
            case SUCCESS:
                showFormState(resource.getData());
                break;
        }
    }

    private void showFormState(Bb2faStateData data) {
        durationField.setText(data.getHint(), TextView.BufferType.EDITABLE);
        // The state's detail is formatted into the maximum-duration string template.
        maximumText.setText(String.format(getString(R.string.bb2fa_pre_auth_maximum), data.getDetail()));
        requestButton.setOnClickListener(this::onRequestClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
        // The form stays hidden until the first successful state, and the buttons get their
        // listeners only at that point.
        mainView.setVisibility(View.VISIBLE);
        dismissProgressDialog();
    }

    private void showProgressDialog() {
        progressDialog4 = DialogHelper
                .createProgressDialog(this, R.string.bb2fa_pre_auth_sending_request, false, false)
                .show();
    }

    @Override
    protected void dismissProgressDialog() {
        if (progressDialog4 != null) {
            progressDialog4.dismiss();
            progressDialog4 = null;
        }
    }

    private void onCancelClicked(View v) {
        logger.log(ReportLogger.infoLevel, Bb2faPreAuthRequestActivity.class,
                "BB2FA - User is not requesting pre-auth");
        finish();
    }

    private void sendPreAuthRequest(String error) {

        // Both observers are detached before the error dialog, so no later state or result can
        // reopen dialogs on this screen.
        viewModel.getBb2faState().removeObservers(this);
        viewModel.getPreAuthLiveData().removeObservers(this);

        showErrorDialog(error);
    }

    private void onRequestClicked(View v) {
        logger.log(ReportLogger.infoLevel, Bb2faPreAuthRequestActivity.class, "BB2FA - User requested pre-auth");
        // The duration is passed exactly as typed, together with the device's 24-hour clock
        // setting.
        viewModel.sendPreAuthRequest(durationField.getText().toString(), DateFormat.is24HourFormat(this));
    }

    private void showToast(String message) {

        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        // Before Android 11 a text toast exposes its view, so its message can be centred. From
        // Android 11 getView returns null for text toasts, and this step is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            TextView v = toast.getView().findViewById(android.R.id.message);
            if (v != null) v.setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    private void onRequestResult(Resource<Bundle> result) {
        ErrorCode errorCode;
        switch (result.getState()) {
            case IN_PROGRESS:
                showProgressDialog();
                return;
            case ERROR:
                errorCode = result.getErrorCode();
                break;
            case SUCCESS:
                // The launch runs only for a resource not yet handled. Afterwards the resource's
                // in-progress flag is set.
                if (!result.isHandled()) {
                    Intent intent = new Intent(this, Bb2faPreAuthResultActivity.class);
                    // The result screen throws if this string is null.
                    String expiresAt = result.getData().getString("MSG_TO_USER");
                    intent.putExtra("bb2fa_pre_auth_expiration", expiresAt);
                    startActivity(intent);
                    finish();
                    // finish() only schedules the close, so these lines still run.
                    result.setInProgress(true);
                }
                dismissProgressDialog();
                return;
            default:
                errorCode = ErrorCode.UNKNOWN_ERROR;
                break;
        }
        // Only ERROR and unlisted states reach this line, because IN_PROGRESS and SUCCESS return
        // earlier.
        showErrorOnce(result, errorCode.getErrorMessage(getResources()));

    }

    private void showErrorOnce(Resource result, String prompt) {
        // The toast shows at most once per resource, while the progress dialog is dismissed either
        // way.
        if (!result.isHandled()) {
            showToast(prompt);
            result.setInProgress(true);
        }
        dismissProgressDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        if (itemId == R.id.action_help) {
            intent = new Intent(this, HelpActivity.class);
            // Help opens at the two-factor help path.
            intent.putExtra("HelpPath", "blackberry_2fa_help");
        } else if (itemId == R.id.action_about) {
            intent = new Intent(this, AboutActivity.class);
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
