package compliance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import app.ContainerReset;
import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import state.ActivationState;

/** The compliance wipe of a full-control device owner without a Knox licence. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnforcementActionsTest.ShadowWipeFlags.class)
public class EnforcementActionsTest {

    /** Keeps the flags of the last wipe, which Robolectric does not. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowWipeFlags extends ShadowDevicePolicyManager {
        static int flags = -1;

        @Implementation
        protected void wipeData(int flags, CharSequence reason) {
            ShadowWipeFlags.flags = flags;
        }
    }

    private DevicePolicyManager dpm;
    private Db db;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);
        // The platform was chosen at the start, before the device owner and its mode: built again as the program does.
        ServiceContainer.reinitialize();
        db = ServiceContainer.getInstance().getDb();
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    private int wipeFlagsWith(DirectBootProfile.ResetProtectionType type) throws Exception {
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setFactoryResetProtectionType(type);
        db.saveProfile(directBoot);
        Method actions = ServiceContainer.class.getDeclaredMethod("getEnforcementActions");
        actions.setAccessible(true);
        ((EnforcementActions) actions.invoke(ServiceContainer.getInstance())).wipeDevice(false, "rule-1");
        return ShadowWipeFlags.flags & DevicePolicyManager.WIPE_RESET_PROTECTION_DATA;
    }

    @Test
    public void wipeKeepsTheResetProtectionTheServerEnabledAndRemovesItOnlyWhenDisabled() throws Exception {
        assertEquals(0, wipeFlagsWith(DirectBootProfile.ResetProtectionType.ENABLE_WITH_NEW));
        assertEquals(0, wipeFlagsWith(DirectBootProfile.ResetProtectionType.ENABLE_WITH_PREVIOUS));
        assertEquals(DevicePolicyManager.WIPE_RESET_PROTECTION_DATA,
                wipeFlagsWith(DirectBootProfile.ResetProtectionType.DISABLE));
    }
}
