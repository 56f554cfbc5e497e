package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The reboot-required dialog built from the notification's extras. */
@RunWith(RobolectricTestRunner.class)
public class DialogInfoActivityTest {

    private static DialogInfoActivity open(Intent intent) {
        return Robolectric.buildActivity(DialogInfoActivity.class, intent).setup().get();
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), DialogInfoActivity.class);
    }

    @Test
    public void showsTitleAndMessageWithSnoozeAndOkCloses() {
        DialogInfoActivity activity = open(intent()
                .putExtra("NotificationTitleBundleKey", "Reboot required")
                .putExtra("NotificationTextBundleKey", "Restart to apply the update")
                .putExtra("NotificationSnoozeButtonKey", true)
                .putExtra("reboot.notification.number.key", 3)
                .putExtra("reboot.reason.key", "update"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Restart to apply the update", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Reboot required", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.reboot_required_notification_snooze_button),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(3, activity.rebootNotificationNumber);
        assertEquals("update", activity.rebootReason);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutSnoozeTheRebootNumberIsNotRead() {
        DialogInfoActivity activity = open(intent()
                .putExtra("NotificationTitleBundleKey", "Reboot required")
                .putExtra("NotificationTextBundleKey", "Restart")
                .putExtra("reboot.notification.number.key", 3));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(8 /* GONE */, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(1, activity.rebootNotificationNumber);
        assertNull(activity.rebootReason);
    }

    @Test
    public void emptyTitleOrMissingMessageClosesAtOnce() {
        assertTrue(open(intent().putExtra("NotificationTitleBundleKey", "")
                .putExtra("NotificationTextBundleKey", "Restart")).isFinishing());
        assertTrue(open(intent().putExtra("NotificationTitleBundleKey", "Reboot required")).isFinishing());
    }
}
