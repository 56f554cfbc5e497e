package com.garrobex.ema.ui.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brarovia.mobilefusion.client.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The device password screen shows the first unmet rule of the admin's policy and enables OK only without one. */
@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    @After
    public void tearDown() {
        PasswordActivity.setPasswordRequired(false);
    }

    @Test
    public void showsTheFirstUnmetRuleAndRefusesADifferentConfirmation() {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
        dpm.setPasswordMinimumLength(admin, 6);
        PasswordActivity.setPasswordRequired(true);

        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        TextView rules = activity.findViewById(R.id.password_rules);
        Button ok = activity.findViewById(R.id.password_ok_button);
        EditText password = activity.findViewById(R.id.password_edit_text);
        assertFalse(ok.isEnabled());

        password.setText("abcdef");
        assertEquals(activity.getString(R.string.password_rules_minimum_one_digit), rules.getText().toString());
        assertFalse(ok.isEnabled());

        password.setText("abc");
        assertEquals("The password must be at least 6 characters long.", rules.getText().toString());

        password.setText("abcde1");
        assertEquals("", rules.getText().toString());
        assertTrue(ok.isEnabled());

        ((EditText) activity.findViewById(R.id.confirm_edit_text)).setText("abcde2");
        ok.performClick();
        assertEquals(activity.getString(R.string.confirm_password_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
