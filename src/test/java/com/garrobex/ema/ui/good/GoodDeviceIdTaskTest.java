package com.garrobex.ema.ui.good;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;
import com.garrobex.ema.besservice.CertificateStatusService;
import com.garrobex.ema.ui.SplashScreenActivity;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gt.deviceid.storage.DeviceIDStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The container's device-ID screens: GoodDeviceIdTask turns the personal-side components off, gets the
 * device ID from MDMProviderControl (GT) and the screen hands it to the personal side and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodDeviceIdTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The task runs on the calling thread; the ID comes back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GDAndroid.getInstance().applicationInit(app);
    }

    private String open(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        Intent personal = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.garrobex.START_PERSONAL_ACTIVITY_FROM_KNOX", personal.getAction());
        return personal.getStringExtra("goodDeviceId");
    }

    @Test
    public void beforeActivationHandsTheStoredIdOnAndTurnsThePersonalComponentsOff() {
        String id = open(RetrieveGoodIdBeforeActivationContainerActivity.class);
        assertFalse(id.isEmpty());
        assertEquals(id, new DeviceIDStore().readDeviceIdFromSharedPref());
        assertEquals(id, open(RetrieveGoodIdBeforeActivationContainerActivity.class));

        PackageManager pm = app.getPackageManager();
        for (Class<?> c : new Class<?>[] {SplashScreenActivity.class, ClientDeviceAdminReceiver.class,
                CertificateStatusService.class, KnoxInteractionPersonalActivity.class}) {
            assertEquals(c.getName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(new ComponentName(app, c)));
        }
    }

    @Test
    public void afterActivationForcesAFreshId() {
        String before = open(RetrieveGoodIdBeforeActivationContainerActivity.class);
        String after = open(RetrieveGoodIdAfterActivationContainerActivity.class);
        assertNotEquals(before, after);
        assertEquals(after, new DeviceIDStore().readDeviceIdFromSharedPref());
    }
}
