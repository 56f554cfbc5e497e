package com.garrobex.ema.ui.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.ui.EULAActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The email enrollment screen. Next's discovery request is signed by app.device2.HmacSigner, whose
 * key the first commit leaves empty, so a discovery itself cannot run here; what leads to it is tested.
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
        ActivityController<EnrollmentEmailActivity> controller = Robolectric.buildActivity(EnrollmentEmailActivity.class).setup();
        EnrollmentEmailActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.enrollment_email_edit_text)).setText("user@example.test");
        activity.findViewById(R.id.eula_checkbox).performClick();
        activity.findViewById(R.id.enrollment_email_button_next).performClick();
        controller.recreate();
        activity = controller.get();

        for (int i = 0; i < 100 && activity.getSupportFragmentManager().findFragmentByTag("DIALOG_ID_ERROR") == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG_ID_ERROR"));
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
