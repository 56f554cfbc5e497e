package com.garrobex.ema.ui.bb2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.brarovia.mobilefusion.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pre-authentication result screen shows the expiry it was given and closes on its button. */
@RunWith(RobolectricTestRunner.class)
public class Bb2faPreAuthResultActivityTest {

    @Test
    public void showsExpirationAndClosesOnButton() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Bb2faPreAuthResultActivity.class)
                .putExtra("bb2fa_pre_auth_expiration", "Valid until 18:00");
        Bb2faPreAuthResultActivity activity = Robolectric.buildActivity(Bb2faPreAuthResultActivity.class, intent).setup().get();

        assertEquals("Valid until 18:00", ((TextView) activity.findViewById(R.id.bb2fa_pre_auth_expiration_time)).getText().toString());
        activity.findViewById(R.id.bb2fa_pre_auth_close_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingExpirationFailsFast() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Bb2faPreAuthResultActivity.class)
                .putExtra("other", "x");
        assertThrows(NullPointerException.class,
                () -> Robolectric.buildActivity(Bb2faPreAuthResultActivity.class, intent).setup());
    }
}
