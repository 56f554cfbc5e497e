package com.garrobex.ema.ui.bb2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.Bb2faProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ErrorCode;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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

/**
 * The 2FA pre-authentication request form through the bound EMAService: BB2FA_STATE from the 2FA profile and the
 * pre-auth request (enableFeature) sent to the management server.
 */
@RunWith(RobolectricTestRunner.class)
public class Bb2faPreAuthRequestActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> requestedHours = Collections.synchronizedList(new ArrayList<>());
    private int requestAnswer = 200;
    private final long expiry = System.currentTimeMillis() + 4 * 3600000L;
    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
        ContainerReset.reset();
    }

    /**
     * The form on an activated device (with the 2FA profile if registered): the screen's bound EMAService answers its
     * BB2FA_STATE from the profile and sends the pre-auth request (enableFeature) to the management server, served
     * here on loopback, which answers the expiry with the HTTP code requestAnswer.
     */
    private Bb2faPreAuthRequestActivity open(boolean registered) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/itemValue", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            requestedHours.add(query.substring(query.indexOf("format=") + "format=".length()));
            byte[] body = String.valueOf(expiry).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(requestAnswer, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Db db = ActivatedDevice.servedBy(server);
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        db.saveProfile(db.loadProfile(DbEnum.SERVER_CAPABILITIES));
        if (registered) {
            Bb2faProfile bb2fa = db.getOrCreateProfile("2FA", DbEnum.BB2FA);
            bb2fa.loadConfigItems(List.of(BDMIUtils.createConfigItem("pre_auth.device.enabled", "true"),
                    BDMIUtils.createConfigItem("pre_auth.device.duration", "4"),
                    BDMIUtils.createConfigItem("pre_auth.device.duration.max", "12")),
                    List.of("pre_auth.device.enabled", "pre_auth.device.duration", "pre_auth.device.duration.max"));
            db.saveProfile(bb2fa);
        }
        Bb2faPreAuthRequestActivity activity = Robolectric.buildActivity(Bb2faPreAuthRequestActivity.class).setup().get();
        // The service's jobs run on its job queue's thread; their answers come on the main looper.
        awaitAnswer(() -> activity.findViewById(R.id.main_view).getVisibility() == View.VISIBLE
                || ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    private static void awaitAnswer(java.util.function.BooleanSupplier answered) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !answered.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void formShowsTheStateAndRequestOpensTheResult() throws Exception {
        Bb2faPreAuthRequestActivity activity = open(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_view).getVisibility());
        EditText duration = activity.findViewById(R.id.bb2fa_pre_auth_req_duration_field);
        assertEquals("4", duration.getText().toString());
        assertEquals(String.format(activity.getString(R.string.bb2fa_pre_auth_maximum), "12"),
                ((TextView) activity.findViewById(R.id.bb2fa_pre_auth_req_maximum)).getText().toString());

        duration.setText("2");
        activity.findViewById(R.id.bb2fa_pre_auth_request_button).performClick();
        awaitAnswer(activity::isFinishing);

        assertEquals(List.of("2"), requestedHours);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Bb2faPreAuthResultActivity.class.getName(), next.getComponent().getClassName());
        // The server's expiry as the job formats it for the user's clock.
        String format = DateFormat.is24HourFormat(app) ? "MMMM d HH:mm" : "MMMM d hh:mm a";
        assertEquals(new SimpleDateFormat(format, Locale.getDefault()).format(new Date(expiry)),
                next.getStringExtra("bb2fa_pre_auth_expiration"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelCloses() throws Exception {
        Bb2faPreAuthRequestActivity activity = open(true);
        activity.findViewById(R.id.bb2fa_pre_auth_cancel_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unassignedProfileShowsTheNotAssignedError() throws Exception {
        Bb2faPreAuthRequestActivity activity = open(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ErrorCode.ERROR_BB2FA_NOT_ASSIGNED.getErrorMessage(activity.getResources()),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(requestedHours.isEmpty());
    }

    @Test
    public void refusedRequestShowsItsErrorAndKeepsTheForm() throws Exception {
        // The server refuses the request.
        requestAnswer = 500;
        Bb2faPreAuthRequestActivity activity = open(true);
        activity.findViewById(R.id.bb2fa_pre_auth_request_button).performClick();
        awaitAnswer(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(List.of("4"), requestedHours);
        assertEquals(activity.getString(R.string.error_bb2fa_preauth_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
