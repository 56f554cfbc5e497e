package com.garrobex.ema.ui.notifications;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import com.brarovia.mobilefusion.client.R;

import dialogs.DialogHelper;

/**
 * Shows a notice that Google Play services is outdated over a black, screenshot-protected window.
 * OK closes both the dialog and the activity.
 */
public class PlayServicesUpdateNotificationActivity extends Activity {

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
        if (dialogShown) {
            return;
        }
        dialogShown = true;
        DialogHelper.createDefaultDialog(this)
                .setCancelable(false)
                .setMessage(R.string.play_services_outdated_notification_text)
                .setPositiveButton(getString(R.string.ok), this::dismissAndFinish)
                .show();
    }

    private void dismissAndFinish(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }
}
