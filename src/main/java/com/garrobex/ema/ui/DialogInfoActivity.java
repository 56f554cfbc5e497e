/*
 * Shows a non-cancelable alert built from launch extras and, when asked, lets the user snooze a
 * reboot request. onCreate reads the title, text and snooze flag, finishes at once if title or
 * text is empty, and otherwise builds the dialog in showRebootDialog. The OK button only closes
 * the activity. The snooze button hands an action intent to JobDispatcher and then closes; that
 * intent carries the notification number and reason. onCreate fills those two fields only when the
 * snooze button will be shown, and only that button's path reads them.
 */
package com.garrobex.ema.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brarovia.mobilefusion.client.R;

import dispatch.JobDispatcher;

public class DialogInfoActivity extends AppCompatActivity {

    String rebootReason;
    /**
     * Defaults to 1, the same fallback onCreate uses when the extra is absent, so the snooze
     * intent always carries a number.
     */
    int rebootNotificationNumber = 1;

    private void onSnoozeClicked(DialogInterface dialog, int which) {
        sendRebootSnoozeIntent();
    }

    private void onCloseClicked(DialogInterface dialog, int which) {
        finish();
    }

    private void sendRebootSnoozeIntent() {
        String REBOOT_SNOOZE_ACTION = "com.garrobex.ema.event.receiver.action.ACTION.REBOOT_SNOOZE";

        Intent i = new Intent(REBOOT_SNOOZE_ACTION);
        i.putExtra("reboot.notification.number.key",rebootNotificationNumber);
        i.putExtra("reboot.reason.key",rebootReason);
        // Number and reason go out under the same keys onCreate read them from.
        JobDispatcher.getInstance().dispatchToEmaService(getApplication(), i);
        finish();
    }

    private void showRebootDialog(String title, String message, boolean showSnoozeButton) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        // Not cancelable: back or an outside touch leaves the dialog open, so only its buttons end
        // the screen.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.ok, this::onCloseClicked);
        if (showSnoozeButton) {
            dialogBuilder.setNegativeButton(R.string.reboot_required_notification_snooze_button, this::onSnoozeClicked);
        }
        dialogBuilder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        String title = null;
        String message = null;
        boolean showSnooze = false;

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            if (extras.containsKey("NotificationTitleBundleKey")
                    && extras.containsKey("NotificationTextBundleKey")) {
                title = extras.getString("NotificationTitleBundleKey");
                message = extras.getString("NotificationTextBundleKey");
                showSnooze = extras.getBoolean("NotificationSnoozeButtonKey", false);

                if (showSnooze) {
                    rebootNotificationNumber = extras.getInt("reboot.notification.number.key",1);
                    rebootReason = extras.getString("reboot.reason.key");
                }
            }
        }
        // TextUtils.isEmpty covers null (no extras or a missing key) as well as empty text; either
        // way nothing is shown.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(message)) {
            finish();
        } else {
            showRebootDialog(title, message, showSnooze);
        }
    }
}
