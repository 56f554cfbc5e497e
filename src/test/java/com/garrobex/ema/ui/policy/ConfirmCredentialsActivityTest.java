package com.garrobex.ema.ui.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Confirming the device credential: the text follows the activation type, cancel leaves, and with an active
 * reset password token only the thank-you dialog is shown and its OK closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmCredentialsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName("com.brarovia.mobilefusion.client", ClientDeviceAdminReceiver.class.getName());
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);

    /** The screen is used in the Android Enterprise activations, where the client owns the work profile. */
    @Before
    public void setUp() {
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setProfileOwner(admin);
    }

    private ConfirmCredentialsActivity open(String activationType) {
        Intent intent = new Intent(app, ConfirmCredentialsActivity.class).putExtra("activationType", activationType);
        return Robolectric.buildActivity(ConfirmCredentialsActivity.class, intent).setup().get();
    }

    @Test
    public void userPrivacyTextAndCancelLeaves() {
        ConfirmCredentialsActivity activity = open("AFW_USER_PRIVACY");
        assertEquals(activity.getString(R.string.confirm_credentials_description_up),
                ((TextView) activity.findViewById(R.id.confirm_credentials_body)).getText().toString());
        activity.findViewById(R.id.button_cancel_credentials).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activeResetTokenShowsOnlyTheThankYouWhoseOkCloses() {
        dpm.setResetPasswordToken(admin, new byte[32]);
        shadowOf(dpm).activateResetToken(admin);

        ConfirmCredentialsActivity activity = open("AFW_USER_PRIVACY");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_ok_credentials).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_credentials_thank_you_description),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
