package com.garrobex.ema.ui.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import com.brarovia.mobilefusion.client.R;
import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;
import com.garrobex.ema.service.platform.PlatformManager;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.ContainerReset;
import app.ServiceContainer;

/** The device admin step of activation: Activate asks the system to add the client's admin. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminActivationActivityTest {

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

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

    /** Activation waits on this screen: a rotation of it does not end the wait, leaving it does. */
    @Test
    public void activationWaitsThroughARotationOfTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceContainer.getInstance().initialize(app, true);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, ClientDeviceAdminReceiver.class));
        PlatformManager platformManager = ServiceContainer.getInstance().getPlatformManager();
        Method activateDeviceAdmin = PlatformManager.class.getDeclaredMethod("activateDeviceAdmin");
        activateDeviceAdmin.setAccessible(true);
        Thread activation = new Thread(() -> {
            try {
                activateDeviceAdmin.invoke(platformManager);
            } catch (ReflectiveOperationException e) {
                // the admin was not activated: the activation ends
            }
        });
        activation.start();
        while (activation.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        ActivityController<DeviceAdminActivationActivity> controller =
                Robolectric.buildActivity(DeviceAdminActivationActivity.class).setup();

        controller.recreate();
        activation.join(300);
        assertTrue(activation.isAlive());

        controller.get().getOnBackPressedDispatcher().onBackPressed();
        activation.join(5000);
        assertFalse(activation.isAlive());
    }

    @Test
    public void backLeavesTheActivation() {
        DeviceAdminActivationActivity activity = Robolectric.buildActivity(DeviceAdminActivationActivity.class).setup().get();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
