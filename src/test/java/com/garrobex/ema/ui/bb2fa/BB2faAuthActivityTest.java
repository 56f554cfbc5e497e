package com.garrobex.ema.ui.bb2fa;

import static start.HostLooper.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.Bb2faProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ContainerReset;
import app.ServiceContainer;
import app.ActivatedDevice;

/** The 2FA request dialog shows the request with the time left, less the delivery delay, and takes one answer. */
@RunWith(RobolectricTestRunner.class)
public class BB2faAuthActivityTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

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
        // The answer goes to the bound EMAService; its outcome (no server here) replaces the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> ShadowDialog.getLatestDialog() != progress);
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
     * The server refuses the confirmed answer (the response job's RESULT 1, forbidden): the 2FA state the service then
     * gives (OTP on, pre-authentication off) adds the OTP suggestion to the connection error; Close leaves.
     */
    @Test
    public void refusedAnswerExplainsTheErrorFromTheTwoFactorState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "forbidden".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Db db = ActivatedDevice.servedBy(server);
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        Map<String, String> params = new HashMap<>();
        params.put(Bb2faProfile.OTP_AUTHENTICATION_ENABLED, "true");
        params.put(Bb2faProfile.PRE_AUTHENTICATION_ENABLED, "false");
        db.saveProfile(new Bb2faProfile(0, "Bb2faProfile", null, params));
        Intent intent = new Intent(app, BB2faAuthActivity.class)
                .putExtra("svc", "VPN").putExtra("msg", "Sign in to VPN?").putExtra("dA", "0").putExtra("to", "60");
        BB2faAuthActivity activity = Robolectric.buildActivity(BB2faAuthActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog progress;
        try {
            activity.findViewById(R.id.bb2fa_confirm_button).performClick();
            progress = ShadowDialog.getLatestDialog();
            // The answer and the state fetch run as EMAService's jobs; their results come back on the main thread.
            idleUntil(() -> ShadowDialog.getLatestDialog() != progress);
        } finally {
            server.stop(0);
        }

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
