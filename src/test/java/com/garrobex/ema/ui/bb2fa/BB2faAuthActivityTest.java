package com.garrobex.ema.ui.bb2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brarovia.mobilefusion.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 2FA request dialog shows the request with the time left, less the delivery delay. */
@RunWith(RobolectricTestRunner.class)
public class BB2faAuthActivityTest {

    @Test
    public void showsRequestAndRemainingTime() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BB2faAuthActivity.class)
                .putExtra("svc", "VPN")
                .putExtra("msg", "Sign in to VPN?")
                .putExtra("dA", "0")
                .putExtra("to", "60")
                .putExtra("delay", System.currentTimeMillis() - 15_900);
        BB2faAuthActivity activity = Robolectric.buildActivity(BB2faAuthActivity.class, intent).setup().get();

        assertEquals("VPN", ((TextView) activity.findViewById(R.id.bb2fa_svc)).getText().toString());
        assertEquals("Sign in to VPN?", ((TextView) activity.findViewById(R.id.bb2fa_msg)).getText().toString());
        assertEquals("45", ((TextView) activity.findViewById(R.id.bb2fa_timer2)).getText().toString());
        // The answer buttons wait for the service connection.
        assertEquals(View.GONE, activity.findViewById(R.id.bb2fa_confirm_button).getVisibility());
    }

    @Test
    public void requestWithoutExtrasCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BB2faAuthActivity.class);
        BB2faAuthActivity activity = Robolectric.buildActivity(BB2faAuthActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
    }
}
