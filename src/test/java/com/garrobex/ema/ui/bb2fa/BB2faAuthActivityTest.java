package com.garrobex.ema.ui.bb2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Date;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.uiservicecontract.Bb2faStateData;
import com.garrobex.emalib.util.StateKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 2FA request dialog shows the request with the time left, less the delivery delay, and takes one answer. */
@RunWith(RobolectricTestRunner.class)
public class BB2faAuthActivityTest {

    @Test
    public void showsRequestAndRemainingTime() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BB2faAuthActivity.class)
                .putExtra("svc", "VPN")
                .putExtra("msg", "Sign in to VPN?")
                .putExtra("dA", "0")
                .putExtra("to", "60")
                // Stamped as NotificationHelper stamps it: wall-clock time from java.util.Date, the clock the
                // activity reads back. 15 s have passed, plus however long the activity takes to start.
                .putExtra("delay", new Date().getTime() - 15_000);
        BB2faAuthActivity activity = Robolectric.buildActivity(BB2faAuthActivity.class, intent).setup().get();
        long startSeconds = (new Date().getTime() - intent.getLongExtra("delay", 0)) / 1000;

        assertEquals("VPN", ((TextView) activity.findViewById(R.id.bb2fa_svc)).getText().toString());
        assertEquals("Sign in to VPN?", ((TextView) activity.findViewById(R.id.bb2fa_msg)).getText().toString());
        int shown = Integer.parseInt(((TextView) activity.findViewById(R.id.bb2fa_timer2)).getText().toString());
        assertTrue("shown " + shown, shown <= 45 && shown >= 60 - startSeconds);
        // The answer buttons show once the service connection arrives, with the default texts; one answer
        // disables both.
        Button confirm = activity.findViewById(R.id.bb2fa_confirm_button);
        Button decline = activity.findViewById(R.id.bb2fa_decline_button);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals(activity.getString(R.string.accept), confirm.getText().toString());
        assertEquals(activity.getString(R.string.decline), decline.getText().toString());
        confirm.performClick();
        assertFalse(confirm.isEnabled());
        assertFalse(decline.isEnabled());
    }

    /** A request left unanswered until the countdown runs out times out: a toast, and the dialog closes. */
    @Test
    public void unansweredRequestTimesOut() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BB2faAuthActivity.class)
                .putExtra("svc", "VPN").putExtra("msg", "Sign in to VPN?").putExtra("dA", "0").putExtra("to", "30");
        BB2faAuthActivity activity = Robolectric.buildActivity(BB2faAuthActivity.class, intent).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        assertEquals(activity.getString(R.string.time_expired), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requestWithoutExtrasCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BB2faAuthActivity.class);
        BB2faAuthActivity activity = Robolectric.buildActivity(BB2faAuthActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
    }

    /**
     * The server refuses the confirmed answer (the response job's non-zero RESULT): the 2FA state the service then
     * gives (OTP verified, pre-authentication not expired) adds the OTP suggestion to the connection error; Close leaves.
     */
    @Test
    public void refusedAnswerExplainsTheErrorFromTheTwoFactorState() {
        Application app = RuntimeEnvironment.getApplication();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    Bundle reply = new Bundle();
                    if (method.getName().equals("sendMessage")) {
                        reply.putInt("RESULT", 1);
                        ((ResultReceiver) args[2]).send(0, reply);
                    } else if (method.getName().equals("fetchData") && StateKey.BB2FA_STATE.name().equals(args[0])) {
                        reply.putParcelable(StateKey.BB2FA_STATE.name(), new Bb2faStateData(true, null, false, true, false,
                                "Work", true, false, null, null, null, false, false, false));
                        ((ResultReceiver) args[1]).send(0, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        Intent intent = new Intent(app, BB2faAuthActivity.class)
                .putExtra("svc", "VPN").putExtra("msg", "Sign in to VPN?").putExtra("dA", "0").putExtra("to", "60");
        BB2faAuthActivity activity = Robolectric.buildActivity(BB2faAuthActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.bb2fa_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.bb2fa_auth_error_suggestion_network) + System.lineSeparator()
                        + app.getString(R.string.bb2fa_auth_error_suggestion_otp),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
