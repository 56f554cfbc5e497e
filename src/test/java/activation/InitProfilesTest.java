package activation;

import static org.junit.Assert.assertTrue;

import android.util.Pair;

import app.ContainerReset;
import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.bdmitransport.MDMInterface;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import deviceinfo.DeviceInfoResult;
import deviceinfo.DeviceReporter;
import state.ActivationState;

/**
 * After enrolment's profile set-up, the device status report (each device-info poll) reads the
 * server capabilities, which nothing on that path fetches.
 */
@RunWith(RobolectricTestRunner.class)
public class InitProfilesTest {

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void deviceStatusIsSentAfterProfileSetUp() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        Db db = ServiceContainer.getInstance().getDb();
        ServiceContainer.getInstance().getActivationHelper().initProfiles(db);
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setToken("0a1b-2c3d");
        directBoot.setManagementType("USER_PRIVACY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        MDMInterface server = (MDMInterface) Proxy.newProxyInstance(MDMInterface.class.getClassLoader(),
                new Class<?>[] {MDMInterface.class}, (proxy, method, args) -> null);

        Pair<Boolean, DeviceInfoResult> result = ServiceContainer.getInstance().getDeviceInfoSender()
                .sendInfoWithInterface(Collections.singletonList(DeviceReporter.InfoType.DEVICE_STATUS), false, server);

        assertTrue(result.first);
    }
}
