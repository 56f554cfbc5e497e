package appmanager;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import keystore.KeyStoreSettings;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Personal-side app restriction that the platform picks for KNOX_DUAL_SPACE. */
@RunWith(RobolectricTestRunner.class)
public class PersonalAppManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theRestrictedListCanBeAppliedAgain() throws Exception {
        PlatformManager platform = new PlatformManager(app, null, true, "KNOX_DUAL_SPACE", false,
                KnoxLicenseKeyType.none, false, 100);
        platform.setBackupStore(new KeyStoreSettings());
        ApplicationManager manager = platform.getApplicationManager();
        assertTrue(manager instanceof PersonalAppManager);
        // SetPersonalRestrictedAppsListJob applies the list on each change; the container keeps its ".*" entry.
        manager.restrictPersonalApplications(Collections.singletonList("com.example.game"), true);
        manager.restrictPersonalApplications(Collections.singletonList("com.example.game"), true);
        assertTrue(com.samsung.android.knox.EnterpriseDeviceManager.getInstance(app).getApplicationPolicy()
                .getAppPackageNamesAllBlackLists().get(0).entries.contains("com.example.game"));
    }
}
