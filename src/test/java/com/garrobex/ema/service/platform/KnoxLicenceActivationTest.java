package com.garrobex.ema.service.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.ContainerReset;
import app.ServiceContainer;
import app.config.ActivationException;
import app.config.KnoxLicenseException;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.ui.policy.DeviceAdminActivationActivity;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import m0.ValueTriple;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Knox licence activation as the platform runs it: the licence stand-in refuses, and activation stops there. */
@RunWith(RobolectricTestRunner.class)
public class KnoxLicenceActivationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app,
            "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    interface Call {
        void run() throws Exception;
    }

    /** Runs a blocking platform call on a worker while the main looper delivers Knox's licence broadcast. */
    private Throwable runWithLooper(Call call, Runnable whileWaiting) throws InterruptedException {
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        worker.start();
        whileWaiting.run();
        while (worker.isAlive()) {
            if (worker.getState() == Thread.State.TIMED_WAITING) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            worker.join(20);
        }
        return thrown.get();
    }

    @Test
    public void knoxActivationAsksForTheAdminThenStopsAtTheRefusedLicence() throws Exception {
        // Knox is there only on a Samsung device.
        ShadowBuild.setManufacturer("samsung");
        // As device owner the launcher always has a task to show the device admin screen in.
        shadowOf(dpm).setDeviceOwner(admin);
        // Before activation the database holds the direct boot data of a platform not yet activated.
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfile(DbEnum.DIRECT_BOOT_DATA));
        PlatformManager platform = ServiceContainer.getInstance().getPlatformManager();

        Throwable thrown = runWithLooper(() -> platform.startActivation("MDM_CONTROLS_KNOX",
                KnoxLicenseKeyType.premium, new ValueTriple(null, "premium-key", null),
                Collections.emptyMap(), false), () -> {
            Intent adminScreen = null;
            for (int i = 0; i < 500 && adminScreen == null; i++) {
                adminScreen = shadowOf(app).getNextStartedActivity();
                sleep();
            }
            assertNotNull("the device admin screen was not opened", adminScreen);
            assertEquals(DeviceAdminActivationActivity.class.getName(), adminScreen.getComponent().getClassName());
            // The user accepts: the admin is active and the screen reports back.
            shadowOf(dpm).setActiveAdmin(admin);
            PlatformManager.notifyAdminActivation();
        });

        assertTrue(thrown instanceof KnoxLicenseException);
        assertEquals(ErrorCode.ERROR_KNOX_LICENSE_ACTIVATION_FAILURE_KNOX, ((KnoxLicenseException) thrown).errorCode);
    }

    @Test
    public void refusedPremiumKeyReactivationThrowsBeforeTheKeyIsStored() throws Exception {
        PlatformManager platform = new PlatformManager(app, null, true, "MDM_CONTROLS_KNOX", false,
                KnoxLicenseKeyType.premium, false, -1);

        // The key store would be built on storing; the refusal comes first.
        Throwable thrown = runWithLooper(() -> platform.reactivateKnoxPremiumKey("premium-key"), () -> { });

        assertTrue(thrown instanceof KnoxLicenseException);
        assertEquals(ErrorCode.ERROR_KNOX_LICENSE_ACTIVATION_FAILURE_KNOX, ((KnoxLicenseException) thrown).errorCode);
    }

    @Test
    public void aPlatformThatIsNotActivatedAsksKnoxForNothing() throws Exception {
        PlatformManager platform = new PlatformManager(app, null, false, "MDM_CONTROLS_KNOX", false,
                KnoxLicenseKeyType.premium, false, -1);

        Throwable thrown = runWithLooper(() -> platform.reactivateKnoxPremiumKey("premium-key"), () -> { });

        assertTrue(thrown instanceof ActivationException);
        assertFalse(thrown instanceof KnoxLicenseException);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
