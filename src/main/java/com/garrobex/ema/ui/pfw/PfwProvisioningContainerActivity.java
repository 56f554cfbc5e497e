/*
 * Shows a progress dialog while the retained task fragment works, then converts the reported
 * outcome into an activity result and finishes. On a fresh start it adds the fragment under a
 * fixed tag. After recreation it finds the fragment by that tag and either finishes with the
 * stored result or shows the dialog again, because the dialog does not outlive the old activity.
 */
package com.garrobex.ema.ui.pfw;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.brarovia.mobilefusion.client.R;

import dialogs.DialogHelper;

/**
 * Provisions the Google managed account through {@link AddGoogleAccountTaskFragment} and
 * returns the result.
 */
public class PfwProvisioningContainerActivity extends FragmentActivity implements AddGoogleAccountTaskFragment.ProvisioningCallback {

    /**
     * Replaced on each show; dismissed in onDestroy so the dialog window does not outlive the
     * activity during recreation.
     */
    private androidx.appcompat.app.AlertDialog progressDialog;

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showProgressDialog(boolean isEnsuringWorkingEnvironment) {
        int messageId = isEnsuringWorkingEnvironment
                ? R.string.pfw_progress_ensure_working_env_dialog_text
                : R.string.pfw_progress_dialog_text;
        progressDialog = DialogHelper.createProgressDialog(this, messageId, true, false).show();
    }

    @Override
    public void onProvisioningResult(boolean result, Bundle resultBundle) {
        Intent data = new Intent();
        // Copies "googleGsfKey" or "errorMessageKey" from the fragment into the result data.
        data.putExtras(resultBundle);
        // RESULT_OK only when the fragment reported true; any failure becomes RESULT_CANCELED,
        // with the reason kept in the extras.
        setResult(result ? RESULT_OK : RESULT_CANCELED, data);
        dismissProgressDialog();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean ensureWorkingEnvironment = getIntent().getBooleanExtra("ensureWorkingEnvironment", false);
        // A null saved state means a fresh start; otherwise the retained fragment already exists
        // and must not be added twice.
        if (savedInstanceState == null) {
            boolean isGooglePlayAccount = getIntent().getBooleanExtra("isGooglePlayAccount", false);
            String googleAccountData = getIntent().getStringExtra("googleAccountData");
            showProgressDialog(ensureWorkingEnvironment);
            AddGoogleAccountTaskFragment taskFragment = AddGoogleAccountTaskFragment
                    .newInstance(ensureWorkingEnvironment, isGooglePlayAccount, googleAccountData);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(taskFragment, "AddGoogleAccountTaskFragment")
                    .commit();
        } else {
            AddGoogleAccountTaskFragment taskFragment = (AddGoogleAccountTaskFragment) getSupportFragmentManager().findFragmentByTag("AddGoogleAccountTaskFragment");
            //If result is already available then dismiss the progress dialog
            Boolean result = taskFragment.getResult();
            if (result != null) {
                // Covers a result reported while the activity was being recreated, when the
                // fragment had no callback to call.
                onProvisioningResult(result, taskFragment.getResultBundle());
            } else {
                showProgressDialog(ensureWorkingEnvironment);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window is not leaked when the activity is
        // torn down.
        dismissProgressDialog();
        super.onDestroy();
    }
}
