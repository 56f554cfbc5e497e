/*
 * Shows a non-cancelable dialog over a black window that is protected from screen capture, with
 * its message taken from the NOTIFICATION_MESSAGE intent extra. The positive button depends on the
 * COMPLIANCE_TYPE extra: for "PASSWORD" in any letter case it binds to the EMA service and calls
 * enforcePassword, and otherwise it opens ComplianceReportActivity. The negative button only
 * closes the activity. The dialog is built in onResume, and the dialog field stops a repeated
 * resume from stacking a second copy while one is still showing.
 */
package com.garrobex.ema.ui.notifications;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.ema.service.EmaServiceConnector;
import com.garrobex.ema.ui.compliance.ComplianceReportActivity;
import com.brarovia.mobilefusion.client.R;

import dialogs.DialogHelper;

import logging.ReportLogger;

/**
 * This activity shows compliance notifications as a dialog and lets the user open the compliance report
 */
public class ComplianceFakeActivity extends Activity {


    private final ReportLogger logger = ReportLogger.getInstance();

    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the window contents in the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.black_layout);
        DialogHelper.initGoodSdk(getApplicationContext(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs when the user returns from another app, so rebuilding here would
        // stack a duplicate.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        final String complianceType = getIntent().getStringExtra("COMPLIANCE_TYPE");
        final AlertDialog.Builder builder = DialogHelper.createDefaultDialog(this)
                .setMessage(getIntent().getStringExtra("NOTIFICATION_MESSAGE"));
        // equalsIgnoreCase on a missing extra (null) returns false, so an absent type falls
        // through to the report action.
        DialogInterface.OnClickListener more = "PASSWORD".equalsIgnoreCase(complianceType)
                ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final EmaServiceConnector serviceConnection = EmaServiceConnector.create(getApplication());

                // Inside the callback, dialog is the onClick parameter, not the field. The dialog
                // closes only after the service call has run or thrown RemoteException, so it
                // stays up until binding completes.
                serviceConnection.connect(service -> {
                    try {
                        service.enforcePassword();
                    } catch (RemoteException e) {
                        logger.log(ReportLogger.warningLevel, getClass(),
                                "Service interface fails to bind");
                    }
                    // Unbinds right after the single call, because the connection is needed for
                    // nothing else.
                    serviceConnection.disconnect();
                    dialog.cancel();
                    finish();
                });
            }
        }
                : (dialog, which) -> openComplianceReport(dialog, which);
        builder.setPositiveButton(R.string.more, more)
                .setNegativeButton(R.string.ignore,this::onIgnoreClicked);
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void onIgnoreClicked(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }

    private void openComplianceReport(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
        // finish() only schedules teardown, so this context can still launch the report activity
        // afterwards.
        startActivity(new Intent(this, ComplianceReportActivity.class));
    }

}
