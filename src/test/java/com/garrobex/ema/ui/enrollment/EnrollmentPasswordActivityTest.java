package com.garrobex.ema.ui.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.ui.widget.PasswordEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The password screen after discovery: Activate opens the pending enrollment with the discovered server. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentPasswordActivityTest {

    private static EnrollmentPasswordActivity open(boolean returnResult) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnrollmentPasswordActivity.class)
                .putExtra("Server", "uem.example.test")
                .putExtra("DiscoveryEmail", "user@example.test")
                .putExtra("DiscoveryConfigId", "cfg-1")
                .putExtra("KEY_RETURN_RESULT", returnResult);
        return Robolectric.buildActivity(EnrollmentPasswordActivity.class, intent).setup().get();
    }

    private static void activate(EnrollmentPasswordActivity activity) {
        assertFalse(activity.findViewById(R.id.enrollment_email_pass_button_activate).isEnabled());
        ((EditText) activity.findViewById(R.id.enrollment_password_edit_text)).setText("secret");
        assertTrue(activity.findViewById(R.id.enrollment_email_pass_button_activate).isEnabled());
        activity.findViewById(R.id.enrollment_email_pass_button_activate).performClick();
    }

    @Test
    public void activateOpensThePendingEnrollmentAndPassesItsResultBack() {
        EnrollmentPasswordActivity activity = open(false);
        activate(activity);
        Intent pending = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EnrollmentPendingActivity.class.getName(), pending.getComponent().getClassName());
        assertEquals("uem.example.test", pending.getStringExtra("Server"));
        assertEquals("user@example.test", pending.getStringExtra("Login"));
        assertEquals("cfg-1", pending.getStringExtra("DiscoveryConfigId"));

        shadowOf(activity).receiveResult(pending, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** After a rotation the password typed again is the one the screen reads, not the bullets it showed. */
    @Test
    public void aRotationLeavesNoBulletsInThePassword() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnrollmentPasswordActivity.class)
                .putExtra("Server", "uem.example.test");
        ActivityController<EnrollmentPasswordActivity> controller =
                Robolectric.buildActivity(EnrollmentPasswordActivity.class, intent).setup();
        ((EditText) controller.get().findViewById(R.id.enrollment_password_edit_text)).setText("secret");
        controller.recreate();

        PasswordEditText password = controller.get().findViewById(R.id.enrollment_password_edit_text);
        password.setText("secret");
        assertEquals("secret", password.getPassword().getString());
    }

    @Test
    public void whenAskedForAResultTheEnrollmentDataIsReturnedInstead() {
        EnrollmentPasswordActivity activity = open(true);
        activate(activity);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(EnrollmentPendingActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("uem.example.test", result.getStringExtra("Server"));
    }
}
