package com.garrobex.ema.ui.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.brarovia.mobilefusion.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The advanced (server address) enrollment screen and the answers of the login screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentServerActivityTest {

    private static EnrollmentServerActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnrollmentServerActivity.class)
                .putExtra("Server", "uem.example.test")
                .putExtra("DiscoveryEmail", "user@example.test");
        return Robolectric.buildActivity(EnrollmentServerActivity.class, intent).setup().get();
    }

    private static Intent next(EnrollmentServerActivity activity) {
        EditText server = activity.findViewById(R.id.enrollment_server_edit_text);
        assertEquals("uem.example.test", server.getText().toString());
        server.setText("  uem2.example.test ");
        activity.findViewById(R.id.enrollment_server_button_next).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void nextOpensTheLoginWithTheTrimmedServerAndTheEmail() {
        Intent login = next(open());
        assertEquals(EnrollmentLoginPasswordActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("uem2.example.test", login.getStringExtra("Server"));
        assertEquals("user@example.test", login.getStringExtra("DiscoveryEmail"));
    }

    @Test
    public void loginAskingForAnotherServerFillsItInAndStays() {
        EnrollmentServerActivity activity = open();
        Intent login = next(activity);
        shadowOf(activity).receiveResult(login, 5, new Intent().putExtra("Server", "uem3.example.test"));
        assertEquals("uem3.example.test", ((EditText) activity.findViewById(R.id.enrollment_server_edit_text)).getText().toString());
        assertFalse(activity.isFinishing());

        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void finishedLoginIsPassedBack() {
        EnrollmentServerActivity activity = open();
        Intent login = next(activity);
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** The scanner (AnyOrientationCaptureActivity) answers with the code's JSON; one with a password skips the login. */
    @Test
    public void scannedQrCodeWithAPasswordOpensThePendingEnrollmentAndAnInvalidOneScansAgain() {
        EnrollmentServerActivity activity = open();
        activity.findViewById(R.id.qr_code_scan).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AnyOrientationCaptureActivity.class.getName(), scan.getComponent().getClassName());

        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "not json"));
        assertEquals(AnyOrientationCaptureActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "{\"version\":-1,\"url\":\"uem.example.test\",\"username\":\"alice\"}"));
        assertEquals(AnyOrientationCaptureActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "{\"version\":1,\"url\":\"uem.example.test\",\"username\":\"alice\",\"password\":\"pw\"}"));
        Intent pending = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EnrollmentPendingActivity.class.getName(), pending.getComponent().getClassName());
        assertEquals("uem.example.test", pending.getStringExtra("Server"));
        assertEquals("alice", pending.getStringExtra("Login"));

        // an empty password counts as none: the login screen asks for it
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "{\"version\":1,\"url\":\"uem.example.test\",\"username\":\"alice\",\"password\":\"\"}"));
        assertEquals(EnrollmentLoginPasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // the pending screen opened by a scan asking for another server refills the field; its cancel closes this screen with 10
        shadowOf(activity).receiveResult(pending, 5, new Intent().putExtra("Server", "uem4.example.test"));
        assertEquals("uem4.example.test", ((EditText) activity.findViewById(R.id.enrollment_server_edit_text)).getText().toString());
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(pending, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(10, shadowOf(activity).getResultCode());
    }
}
