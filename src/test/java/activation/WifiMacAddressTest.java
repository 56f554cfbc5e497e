package activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.ema.service.platform.PlatformManager;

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

import app.ContainerReset;
import app.ServiceContainer;

/**
 * The Wi-Fi MAC address is read through the device policy service where the management mode may
 * read it; the platform's WifiInfo only gives the 02:00:00:00:00:00 placeholder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiMacAddressTest.PolicyServiceMac.class)
public class WifiMacAddressTest {

    /** Robolectric's policy service reports no MAC; this one reports a fixed address. */
    @Implements(DevicePolicyManager.class)
    public static class PolicyServiceMac extends ShadowDevicePolicyManager {
        @Implementation
        protected String getWifiMacAddress(ComponentName admin) {
            return "a4:5e:60:01:02:03";
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app,
            "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);

    @Before
    public void setUp() {
        ServiceContainer.getInstance().initialize(app, true);
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    private String macAddress(String activationType) {
        PlatformManager platform = new PlatformManager(app, null, true, activationType, false,
                KnoxLicenseKeyType.none, false, -1);
        return new WifiProfileManager(ServiceContainer.getInstance().getDb(), platform, null).getWifiMacAddress();
    }

    @Test
    public void deviceOwnerReadsTheMacThroughThePolicyService() {
        shadowOf(dpm).setDeviceOwner(admin);
        assertEquals("a4:5e:60:01:02:03", macAddress("AFW_WORK_SPACE_ONLY"));
        assertNull(macAddress("AFW_USER_PRIVACY"));
    }

    @Test
    public void fullControlProfileOwnerReadsItOnlyOnAnOrganizationOwnedDevice() {
        shadowOf(dpm).setProfileOwner(admin);
        assertNull(macAddress("AFW_FULL_CONTROL"));
        shadowOf(dpm).setOrganizationOwnedDeviceWithManagedProfile(true);
        assertEquals("a4:5e:60:01:02:03", macAddress("AFW_FULL_CONTROL"));
    }
}
