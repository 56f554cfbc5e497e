package kiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.config.PolicySettings;
import app.config.PolicyStateHolder;

import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.ui.kiosk.KioskLauncherActivity;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Kiosk mode of an AFW device owner (AFW_WORK_SPACE_ONLY), as the platform's state holder runs it. */
@RunWith(RobolectricTestRunner.class)
public class KioskModePolicyTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app,
            "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName launcher = new ComponentName(app, KioskLauncherActivity.class);
    private static final int HOME_AND_NOTIFICATIONS =
            DevicePolicyManager.LOCK_TASK_FEATURE_HOME | DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS;
    private PlatformManager platform;
    private PolicyStateHolder kiosk;

    @Before
    public void setUp() {
        shadowOf(dpm).setDeviceOwner(admin);
        platform = new PlatformManager(app, null, true, "AFW_WORK_SPACE_ONLY", false, KnoxLicenseKeyType.none,
                false, -1);
        kiosk = platform.getStateHolder();
    }

    @After
    public void tearDown() {
        // The platform keeps one state holder for every instance.
        platform.resetState();
    }

    private static PolicySettings settings(int features, String... packages) {
        return new PolicySettings(false, features, Arrays.asList(packages), null);
    }

    @Test
    public void kioskLocksTheDeviceToTheAllowedAppsUnderTheKioskLauncher() {
        kiosk.applyPolicy(settings(HOME_AND_NOTIFICATIONS, "com.example.pos"));

        assertTrue(kiosk instanceof KioskModePolicy);
        assertArrayEquals(new String[] {"com.example.pos"}, dpm.getLockTaskPackages(admin));
        assertTrue(kiosk.isSupported());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(launcher));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Locked to its task, the device is in kiosk mode: the kiosk launcher is the HOME screen.
        shadowOf(app.getSystemService(ActivityManager.class)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
        assertTrue(kiosk.isActive());
    }

    @Test
    public void updateChangesOnlyTheAppsAndFeatures() {
        kiosk.applyPolicy(settings(HOME_AND_NOTIFICATIONS, "com.example.pos"));
        shadowOf(app).clearNextStartedActivities();

        kiosk.updatePolicy(settings(DevicePolicyManager.LOCK_TASK_FEATURE_HOME, "com.example.pos", "com.example.scan"));

        assertArrayEquals(new String[] {"com.example.pos", "com.example.scan"}, dpm.getLockTaskPackages(admin));
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_HOME, dpm.getLockTaskFeatures(admin));
        assertEquals(false, kiosk.isSupported());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resetFreesTheDeviceAndDisablesTheKioskLauncher() {
        kiosk.applyPolicy(settings(0, "com.example.pos"));

        kiosk.reset();

        assertEquals(Collections.emptyList(), Arrays.asList(dpm.getLockTaskPackages(admin)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(launcher));
        // The kiosk launcher is no longer the device owner's preferred HOME.
        List<ComponentName> preferred = new ArrayList<>();
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(new ArrayList<>(), preferred, app.getPackageName());
        assertFalse(preferred.contains(launcher));
    }
}
