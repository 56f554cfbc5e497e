package container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Hard lock of an unlicensed AFW device owner's work space (AFW_WORK_SPACE_ONLY). */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceContainerManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app,
            "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private PlatformManager platform;

    @After
    public void tearDown() {
        platform.resetState();
    }

    @Test
    public void disablingTheWorkspaceSuspendsTheInstalledApps() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
        ComponentName mailMain = new ComponentName("com.example.mail", "com.example.mail.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailMain);
        IntentFilter launcher = new IntentFilter("android.intent.action.MAIN");
        launcher.addCategory("android.intent.category.LAUNCHER");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailMain, launcher);
        platform = new PlatformManager(app, null, true, "AFW_WORK_SPACE_ONLY", false, KnoxLicenseKeyType.none,
                false, -1);

        assertEquals(Collections.singletonList("com.example.mail"),
                platform.getRestrictionManager().disableContainer(Collections.emptyList()));
        assertTrue(dpm.isPackageSuspended(admin, "com.example.mail"));
    }
}
