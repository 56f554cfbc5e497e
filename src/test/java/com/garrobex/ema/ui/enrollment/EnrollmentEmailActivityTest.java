package com.garrobex.ema.ui.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.ui.EULAActivity;

import mdmserver.StandInMdmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The email enrollment screen. Next's discovery request goes to the stand-in discovery service found through
 * debug.discovery.url.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentEmailActivityTest {

    private static EnrollmentEmailActivity openWithEmail() {
        EnrollmentEmailActivity activity = Robolectric.buildActivity(EnrollmentEmailActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.enrollment_email_edit_text)).setText("user@example.test");
        return activity;
    }

    @Test
    public void nextAndAdvancedWaitForTheEulaThenAdvancedOpensTheServerScreen() {
        EnrollmentEmailActivity activity = openWithEmail();
        assertFalse(((CheckBox) activity.findViewById(R.id.eula_checkbox)).isChecked());
        assertFalse(activity.findViewById(R.id.enrollment_email_button_next).isEnabled());
        assertFalse(activity.findViewById(R.id.enrollment_advanced).isEnabled());

        activity.findViewById(R.id.eula_checkbox).performClick();
        assertTrue(activity.findViewById(R.id.enrollment_email_button_next).isEnabled());
        activity.findViewById(R.id.enrollment_advanced).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnrollmentServerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("user@example.test", next.getStringExtra("DiscoveryEmail"));

        // back from the server screen keeps this screen open
        shadowOf(activity).receiveResult(next, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutNetworkNextShowsAnErrorAndOpensNothing() throws Exception {
        EnrollmentEmailActivity activity = openWithEmail();
        // The device loses its Wi-Fi network.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network wifi = connectivity.getActiveNetwork();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(wifi);
        }
        activity.findViewById(R.id.eula_checkbox).performClick();
        activity.findViewById(R.id.enrollment_email_button_next).performClick();

        for (int i = 0; i < 100 && activity.getSupportFragmentManager().findFragmentByTag("DIALOG_ID_ERROR") == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG_ID_ERROR"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Rotated while discovery runs: its answer reaches the new screen, which drops its progress dialog. */
    @Test
    public void discoveryAnsweringAfterARotationReachesTheNewScreen() throws Exception {
        StandInMdmServer server = new StandInMdmServer();
        server.start();
        ShadowSystemProperties.override("debug.discovery.url", server.getUrl());
        ActivityController<EnrollmentEmailActivity> controller = Robolectric.buildActivity(EnrollmentEmailActivity.class).setup();
        EnrollmentEmailActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.enrollment_email_edit_text)).setText("user@example.test");
        activity.findViewById(R.id.eula_checkbox).performClick();
        activity.findViewById(R.id.enrollment_email_button_next).performClick();
        controller.recreate();
        activity = controller.get();

        Intent next = null;
        for (int i = 0; i < 250 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        server.stop();
        assertEquals(EnrollmentPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.getManagementAddress(), next.getStringExtra("Server"));
        assertEquals("standin-config", next.getStringExtra("DiscoveryConfigId"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG_ID_PROGRESS_EMAIL"));
    }

    @Test
    public void scannedQrCodeWithoutPasswordOpensTheLoginWithItsServerAndUser() {
        EnrollmentEmailActivity activity = openWithEmail();
        activity.findViewById(R.id.eula_checkbox).performClick();
        activity.findViewById(R.id.qr_code_scan).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();

        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "{\"version\":1,\"url\":\"https://uem.example.test\",\"username\":\"qr-user\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnrollmentLoginPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://uem.example.test", next.getStringExtra("Server"));
        assertEquals("qr-user", next.getStringExtra("Login"));
        assertTrue(next.getBooleanExtra("doNotHavePassword", false));

        // back from the login screen opened by a scan closes this screen too, with result 10
        shadowOf(activity).receiveResult(next, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(10, shadowOf(activity).getResultCode());
    }

    @Test
    public void licenseLinkOpensTheEulaReadOnly() {
        EnrollmentEmailActivity activity = openWithEmail();
        activity.findViewById(R.id.text_license_agreement).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EULAActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("ShowEulaAcceptButtons", true));
    }
}
