package com.garrobex.ema.ui.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import com.brarovia.mobilefusion.client.R;
import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The device admin step of activation: Activate asks the system to add the client's admin. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminActivationActivityTest {

    @Test
    public void activateAsksForTheClientAdminAndTheAnswerCloses() {
        DeviceAdminActivationActivity activity = Robolectric.buildActivity(DeviceAdminActivationActivity.class).setup().get();
        activity.findViewById(R.id.enrollment_device_admin_button_activate).performClick();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        ComponentName admin = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName.class);
        assertEquals(ClientDeviceAdminReceiver.class.getName(), admin.getClassName());

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesTheActivation() {
        DeviceAdminActivationActivity activity = Robolectric.buildActivity(DeviceAdminActivationActivity.class).setup().get();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
