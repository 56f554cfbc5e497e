package com.garrobex.ema.ui.notifications;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import com.brarovia.mobilefusion.client.R;

import dialogs.DialogHelper;

/**
 * Shows a notice that the Play Store is outdated over a black, screenshot-protected window. OK
 * closes both the dialog and the activity.
 */
public class PlayStoreUpdateNotificationActivity extends Activity {

    private boolean dialogShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.black_layout);
        DialogHelper.initGoodSdk(getApplicationContext(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog is not cancelable, so only OK ends the activity. It is built in onResume the
        // first time only, and stays shown across later resumes.
        if (dialogShown) {
            return;
        }
        dialogShown = true;
        DialogHelper.createDefaultDialog(this)
                .setCancelable(false)
                .setMessage(R.string.play_store_outdated)
                .setPositiveButton(getString(R.string.ok), this::dismissAndFinish)
                .show();
    }

    private void dismissAndFinish(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }
}
