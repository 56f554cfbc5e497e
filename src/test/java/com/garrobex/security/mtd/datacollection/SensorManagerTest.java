package com.garrobex.security.mtd.datacollection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MTD data collection starts by applying the MTD policy, which it reads from the MTD common library; that
 * library's init, policy and data injection are native (DarkModeConfig) and their library is not here, so the
 * collection stops there, before any sensor is registered or the background service is bound.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorManagerTest {

    @Test
    public void applyingThePolicyStopsAtTheCommonLibrarysNativeInitWithNoSensorStarted() {
        UnsatisfiedLinkError stop = assertThrows(UnsatisfiedLinkError.class,
                () -> SensorManager.applyPolicy(RuntimeEnvironment.getApplication()));

        assertTrue(stop.getMessage().contains("DarkModeConfig.init()"));
        assertFalse(SensorManager.isRunning());
        assertNull(SensorManager.getActiveSensor(SensorId.SYSTEM_PROPERTIES_SENSOR.getId()));
    }

    /** A stop whose unbind fails still ends the run, so that the next policy apply starts collection again. */
    @Test
    public void aStopWhoseUnbindFailsStillEndsTheRun() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager manager = SensorManager.getInstance();
        manager.createServiceConnection();
        manager.bindBackgroundService(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SensorManager.isRunning());

        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        manager.stop(app);

        assertFalse(SensorManager.isRunning());
    }
}
