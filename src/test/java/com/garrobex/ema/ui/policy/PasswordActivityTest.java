package com.garrobex.ema.ui.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.ui.widget.PasswordEditText;

import app.ContainerReset;
import app.ServiceContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The device password screen shows the first unmet rule of the admin's policy and enables OK only without one. */
@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    @After
    public void tearDown() throws Exception {
        PasswordActivity.setPasswordRequired(false);
        ContainerReset.reset();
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

    /**
     * A compliant, confirmed password goes to the management platform. It sets a password only with a reset token,
     * which this screen never passes, so its refusal is shown and the screen can be dismissed.
     */
    @Test
    public void aConfirmedCompliantPasswordIsHandedToThePlatformAndItsRefusalShown() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceContainer.getInstance().initialize(app, true);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        PasswordActivity.setPasswordRequired(true);
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.password_edit_text)).setText("abcde1");
        ((EditText) activity.findViewById(R.id.confirm_edit_text)).setText("abcde1");
        activity.findViewById(R.id.password_ok_button).performClick();

        assertEquals("Password cannot be applied", ((TextView) activity.findViewById(R.id.password_rules)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password_cancel_button).getVisibility());
        assertFalse(activity.isFinishing());
    }

    /** After a rotation the new password typed again is the one read, not the bullets the field showed. */
    @Test
    public void aRotationLeavesNoBulletsInTheNewPassword() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        ActivityController<PasswordActivity> controller = Robolectric.buildActivity(PasswordActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.password_edit_text)).setText("abcde1");
        controller.recreate();

        PasswordEditText password = controller.get().findViewById(R.id.password_edit_text);
        password.setText("abcde1");
        assertEquals("abcde1", password.getPassword().getString());
    }
}
