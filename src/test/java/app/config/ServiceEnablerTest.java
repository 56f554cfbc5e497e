package app.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceEnablerTest {

    /** A service the package does not declare. */
    public static class UndeclaredService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void explicitSettingWinsOverThePackageState() {
        ServiceEnabler enabler = new ServiceEnabler(RuntimeEnvironment.getApplication());

        enabler.enableService(UndeclaredService.class);
        assertTrue(enabler.isServiceEnabled(UndeclaredService.class));

        enabler.disableService(UndeclaredService.class);
        assertFalse(enabler.isServiceEnabled(UndeclaredService.class));
    }

    @Test
    public void serviceMissingFromThePackageIsNotEnabled() {
        ServiceEnabler enabler = new ServiceEnabler(RuntimeEnvironment.getApplication());
        assertFalse(enabler.isServiceEnabled(UndeclaredService.class));
        assertTrue(enabler.isServiceEnabled(com.garrobex.ema.service.EMAService.class));
    }
}
