/*
 * Runs in one of two modes, chosen by the "NOTIFICATION.VALUE" intent extra read as a boolean.
 * When that value is false or missing, a non-cancelable notice is shown, and its OK button opens
 * GoodActivity. When it is true, a progress dialog is shown and a listener is registered with
 * GdEventDispatcher. The first event delivered to that listener removes it, dismisses the progress
 * dialog and finishes the activity. onCreate passes the negated mode to
 * DialogHelper.activateGoodSdk, and onDestroy removes the listener so that it is unregistered even
 * if no event ever arrived.
 */
package com.garrobex.ema.ui.notifications;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.ema.ui.good.GoodActivity;
import com.solmetro.gd.GDAppEvent;
import com.brarovia.mobilefusion.client.R;

import app.gd.GdEventDispatcher;
import app.gd.GdEventListener;

import dialogs.DialogHelper;

/**
 * Notifies about Good Dynamics. When the notification value is set, shows a progress dialog
 * until a Good Dynamics event arrives and then finishes itself
 */
public class GoodNotificationActivity extends Activity {

    private AlertDialog progressDialog;

    private Dialog noticeDialog;


    /**
     * The listener removes itself before acting so that a later event cannot call dismissAndFinish
     * a second time.
     */
    private final GdEventListener eventListener = new GdEventListener() {
        @Override
        public void onGDEvent(GDAppEvent anEvent) {
            GdEventDispatcher.getInstance().removeListener(this);
            dismissAndFinish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.black_layout);
        // Passes true in notice mode and false in progress mode.
        DialogHelper.activateGoodSdk(getApplicationContext(), this, !isNotificationValue());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GdEventDispatcher.getInstance().removeListener(eventListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isNotificationValue()) {
            // Each resume builds a fresh notice, so the previous one is dismissed first to keep
            // copies from piling up.
            if (noticeDialog != null) {
                noticeDialog.dismiss();
            }
            AlertDialog.Builder builder = DialogHelper.createDefaultDialog(this)
                    .setMessage(getResources().getString(R.string.good_notification_bar_message));
            builder.setPositiveButton(R.string.ok, this::openGoodActivity);
            Dialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
            noticeDialog = dialog;
        } else {
            // Same rule for the progress dialog: dismiss the old one before replacing it.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = DialogHelper.createTitledProgressDialog(this,
                    R.string.loading_wait_dialog_title,
                    R.string.please_wait,
                    true,
                    false).create();
            progressDialog.show();
            GdEventDispatcher.getInstance().addListener(eventListener);
        }
    }

    private void openGoodActivity(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
        startActivity(new Intent(this, GoodActivity.class));
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case. For example, "TRUE"
     * gives true, while "yes" or "1" gives false, and a null intent or an empty extra also gives
     * false.
     */
    private boolean isNotificationValue() {
        boolean value = false;
        final Intent intent = getIntent();
        if ((intent != null) && !TextUtils.isEmpty(intent.getStringExtra("NOTIFICATION.VALUE"))) {
            value = Boolean.parseBoolean(intent.getStringExtra("NOTIFICATION.VALUE"));
        }
        return value;
    }

    /**
     * progressDialog is assigned in onResume before the listener is added, so it is non-null
     * whenever the listener reaches this method.
     */
    private void dismissAndFinish() {
        progressDialog.dismiss();
        finish();
    }
}
