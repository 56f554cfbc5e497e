/*
 * Shows one non-cancelable message saying bug reports are disabled, over a black,
 * screen-capture-protected window, and finishes when OK is pressed.
 */
package com.garrobex.ema.ui;

import dialogs.DialogHelper;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;



public class FakeBugReportActivity extends Activity {

    private void onOkClicked(DialogInterface dialog, int id) {
        dialog.cancel();
        finish();
    }

    void showDisabledBugReportDialog() {
        final AlertDialog.Builder builder = DialogHelper.createDefaultDialog(this);
        builder.setMessage(getResources().getString(R.string.disabled_bug_report_message));
        // Not cancelable, so OK is the only way out, and it finishes the activity.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, this::onOkClicked);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.black_layout);

        // Good SDK setup runs only when DialogHelper.isSpecialDevice() returns true.
        if (DialogHelper.isSpecialDevice()) {
            DialogHelper.initGoodSdk(getApplicationContext(), FakeBugReportActivity.this);
        }

        showDisabledBugReportDialog();
    }
}
