/*
 * Shows a dialog that cannot be cancelled and names the application from the "ApplicationName"
 * extra. Its OK button leads to requestUninstall, which uninstalls the package named by the
 * "ApplicationID" extra through a Knox ApplicationPolicy wrapped in ApplicationPolicyWrapper. The
 * Cancel button closes the dialog and finishes without uninstalling, and both paths end in
 * finishWithResponse from the superclass.
 */
package com.garrobex.ema.service.platform.knox.applications;

import android.annotation.SuppressLint;
import android.content.DialogInterface;

import com.garrobex.ema.service.platform.common.applications.AppManagerActivity;
import com.brarovia.mobilefusion.client.R;
import com.samsung.android.knox.application.ApplicationPolicy;

import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.DeviceManagerWrapper;

import dialogs.DialogHelper;

import logging.ReportLogger;

/**
 * Activity that asks whether an application should be removed during unmanage
 * and, if so, uninstalls it through the Knox application policy.
 */
public class AppKnoxManagerActivity extends AppManagerActivity {
    private final ReportLogger logger = ReportLogger.getInstance();

    @Override
    @SuppressLint("WrongConstant")
    protected void requestUninstall() {
        // Declared outside the try so the catch block can name the application; it stays null
        // there if reading the extras failed.
        String applicationId = null;
        try {
            applicationId = getIntent().getExtras().getString("ApplicationID");
            final DeviceManagerWrapper deviceManagerWrapper = new DeviceManagerWrapper(getApplicationContext());
            final ApplicationPolicy applicationPolicy = deviceManagerWrapper.getApplicationPolicy();
            final ApplicationPolicyWrapper appPolicyManager = new ApplicationPolicyWrapper(applicationPolicy);
            final boolean keepDataDirectory = false;
            appPolicyManager.uninstallApplication(applicationId, keepDataDirectory);
        } catch (Exception e) {
            logger.log(ReportLogger.warningLevel, getClass(), "Cannot uninstall application: " + applicationId + " during unmanage");
        } finally {
            // The finally block makes finishWithResponse run whether the uninstall call returned
            // or threw.
            finishWithResponse();
        }
    }

    @Override
    protected void showUninstallDialog() {
        // setCancelable(false) leaves a button press as the only way out, so one of the two
        // handlers always runs.
        DialogHelper.createDefaultDialog(this)
                .setMessage(String.format(getString(R.string.app_interactive_uninstallation_message),
                            getIntent().getExtras().getString("ApplicationName")))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (di, id) -> onUninstallCancelled(di, id))
                .setNegativeButton(R.string.cancel, (di, id) -> onUninstallConfirmed(di, id))
                .show();
    }

    /**
     * Bound to the Cancel button: closes the dialog and finishes with no uninstall attempt.
     */
    private void onUninstallConfirmed(final DialogInterface dialog, final int id) {
        dialog.cancel();
        finishWithResponse();
    }

    /**
     * Bound to the OK button: closes the dialog, then starts the uninstall.
     */
    private void onUninstallCancelled(final DialogInterface dialog, final int id) {
        dialog.cancel();
        requestUninstall();
    }
}
