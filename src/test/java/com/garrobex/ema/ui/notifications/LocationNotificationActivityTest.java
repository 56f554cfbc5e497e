package com.garrobex.ema.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brarovia.mobilefusion.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The location profile notification asks the user to allow or decline location sharing. */
@RunWith(RobolectricTestRunner.class)
public class LocationNotificationActivityTest {

    @Test
    public void asksForAcceptanceWithAllowAndDecline() {
        LocationNotificationActivity activity = Robolectric.buildActivity(LocationNotificationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ACCEPTANCE_DIALOG_TAG");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals(activity.getString(R.string.location_acceptance_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.allow), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.decline), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(fragment.isCancelable());
    }
}
