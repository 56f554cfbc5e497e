package report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.NetworkException;
import com.brarovia.mdm.v1.dto.BooleanValue;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.DeviceCapabilities;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.bdmitransport.MDMInterface;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device capabilities report: built from the activation and the platform, sent to the server only when it
 * changed since the last report the server took. The server's side is the MDMInterface the reporter is handed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCapabilityReporterTest {

    private final List<DeviceCapabilities> sent = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        ServiceContainer.getInstance().initialize(app, true);
        DirectBootProfile directBoot = ServiceContainer.getInstance().getDb().getProfileByType(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        ServiceContainer.getInstance().getDb().saveProfile(directBoot);
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    private MDMInterface server(boolean reachable) {
        return (MDMInterface) Proxy.newProxyInstance(MDMInterface.class.getClassLoader(),
                new Class<?>[]{MDMInterface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("reportDeviceCapabilities")) {
                        if (!reachable) {
                            throw new NetworkException("server unreachable");
                        }
                        sent.add((DeviceCapabilities) args[0]);
                    }
                    return null;
                });
    }

    private static boolean flag(DeviceCapabilities capabilities, String id) {
        for (ConfigItem item : capabilities.getItem()) {
            if (id.equals(item.getItemId())) {
                return ((BooleanValue) item.getItemValue()).isValue();
            }
        }
        throw new AssertionError("no item " + id);
    }

    @Test
    public void capabilitiesAreSentOnceAndAgainOnlyAfterAFailedSend() throws Exception {
        DeviceCapabilityReporter reporter = new DeviceCapabilityReporter();
        try {
            reporter.reportIfChanged(server(false));
            fail("the failed send must reach the caller");
        } catch (NetworkException expected) {
        }

        assertTrue(reporter.reportIfChanged(server(true)));
        assertEquals(1, sent.size());
        assertTrue(flag(sent.get(0), "device.cap.cmd.reenrol"));
        assertTrue(flag(sent.get(0), "device.cap.acp"));
        assertTrue(flag(sent.get(0), "device.cap.cmd.devicelock"));
        // Not a Samsung device: no Knox.
        assertFalse(flag(sent.get(0), "device.cap.knox.standard"));
        assertFalse(flag(sent.get(0), "device.cap.cmd.licencechangenotification"));

        assertFalse(new DeviceCapabilityReporter().reportIfChanged(server(true)));
        assertEquals(1, sent.size());
    }
}
