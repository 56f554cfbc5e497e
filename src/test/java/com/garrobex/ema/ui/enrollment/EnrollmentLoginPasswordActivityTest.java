package com.garrobex.ema.ui.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.emalib.util.SecureCharValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The login and password screen of advanced enrollment: Activate opens the pending enrollment. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentLoginPasswordActivityTest {

    private static EnrollmentLoginPasswordActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnrollmentLoginPasswordActivity.class)
                .putExtra("Server", "uem.example.test")
                .putExtras(extras);
        EnrollmentLoginPasswordActivity activity =
                Robolectric.buildActivity(EnrollmentLoginPasswordActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void activateNeedsLoginPasswordAndEulaThenOpensThePendingEnrollment() {
        EnrollmentLoginPasswordActivity activity = open(new Intent().putExtra("DiscoveryEmail", "user@example.test"));
        EditText login = activity.findViewById(R.id.enrollment_login_edit_text);
        assertEquals("user@example.test", login.getText().toString());
        ((EditText) activity.findViewById(R.id.enrollment_login_pass_edit_text)).setText("secret");
        assertFalse(activity.findViewById(R.id.enrollment_login_pass_button_activate).isEnabled());
        activity.findViewById(R.id.eula_checkbox).performClick();
        assertTrue(activity.findViewById(R.id.enrollment_login_pass_button_activate).isEnabled());

        login.setText(" user2@example.test ");
        activity.findViewById(R.id.enrollment_login_pass_button_activate).performClick();
        Intent pending = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EnrollmentPendingActivity.class.getName(), pending.getComponent().getClassName());
        assertEquals("uem.example.test", pending.getStringExtra("Server"));
        assertEquals("user2@example.test", pending.getStringExtra("Login"));

        shadowOf(activity).receiveResult(pending, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** After a rotation the password is typed again and sent as typed, not as the bullets the field showed. */
    @Test
    public void aRotationKeepsTheLoginAndTheRetypedPasswordIsSent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnrollmentLoginPasswordActivity.class)
                .putExtra("Server", "uem.example.test");
        ActivityController<EnrollmentLoginPasswordActivity> controller =
                Robolectric.buildActivity(EnrollmentLoginPasswordActivity.class, intent).setup();
        EnrollmentLoginPasswordActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.enrollment_login_edit_text)).setText("bob");
        ((EditText) activity.findViewById(R.id.enrollment_login_pass_edit_text)).setText("secret");
        activity.findViewById(R.id.eula_checkbox).performClick();
        controller.recreate();
        activity = controller.get();

        assertEquals("bob", ((EditText) activity.findViewById(R.id.enrollment_login_edit_text)).getText().toString());
        ((EditText) activity.findViewById(R.id.enrollment_login_pass_edit_text)).setText("secret");
        activity.findViewById(R.id.enrollment_login_pass_button_activate).performClick();
        Intent pending = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("secret", ((SecureCharValue) pending.getParcelableExtra("Password")).getString());
    }

    @Test
    public void qrEnrollmentWithoutPasswordKeepsTheGivenLogin() {
        EnrollmentLoginPasswordActivity activity = open(new Intent()
                .putExtra("doNotHavePassword", true)
                .putExtra("hide_license_info", true)
                .putExtra("Login", "qr-user"));
        EditText login = activity.findViewById(R.id.enrollment_login_edit_text);
        assertEquals("qr-user", login.getText().toString());
        assertFalse(login.isEnabled());
        // Without the licence information the EULA box is not needed.
        ((EditText) activity.findViewById(R.id.enrollment_login_pass_edit_text)).setText("secret");
        assertTrue(activity.findViewById(R.id.enrollment_login_pass_button_activate).isEnabled());
    }

    /**
     * Zero-touch login (as the provisioning screen opens it, returning its result): the scanned code is read once the
     * EULA is accepted; an invalid code is reported and scanned again, a cancelled scan changes nothing, and a code
     * without a password returns the login screen for it with the zero-touch user and server.
     */
    @Test
    public void zeroTouchQrCodeWithoutPasswordReturnsTheLoginScreenForTheZeroTouchUser() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnrollmentLoginPasswordActivity.class)
                .putExtra("zeroTouchEnrollment", true).putExtra("Login", "zt-user")
                .putExtra("Server", "uem.example.test").putExtra("KEY_RETURN_RESULT", true);
        ActivityController<EnrollmentLoginPasswordActivity> controller =
                Robolectric.buildActivity(EnrollmentLoginPasswordActivity.class, intent).setup();
        EnrollmentLoginPasswordActivity activity = controller.get();
        activity.findViewById(R.id.eula_checkbox).performClick();
        // the QR icon is enabled on the return to the screen (e.g. from reading the licence)
        controller.pause().resume();
        activity.findViewById(R.id.qr_code_scan).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AnyOrientationCaptureActivity.class.getName(), scan.getComponent().getClassName());

        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "not json"));
        assertEquals(com.garrobex.emalib.util.ErrorCode.ERROR_QR_CODE_INVALID_DATA.getErrorMessage(activity.getResources()),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(AnyOrientationCaptureActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, new Intent());
        assertFalse(activity.isFinishing());

        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "{\"version\":1,\"url\":\"uem2.example.test\",\"username\":\"alice\"}"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent next = shadowOf(activity).getResultIntent();
        assertEquals(EnrollmentLoginPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("doNotHavePassword", false));
        assertEquals("zt-user", next.getStringExtra("Login"));
        assertEquals("uem.example.test", next.getStringExtra("Server"));
        assertTrue(next.getBooleanExtra("zeroTouchEnrollment", false));
    }
}
