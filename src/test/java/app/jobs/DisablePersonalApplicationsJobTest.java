package app.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;

import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Disabling one personal app on an unlicensed AFW device owner. */
@RunWith(RobolectricTestRunner.class)
public class DisablePersonalApplicationsJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app,
            "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private PlatformManager platform;

    @After
    public void tearDown() throws Exception {
        platform.resetState();
        ContainerReset.reset();
    }

    @Test
    public void disablingAnAppOnTheDeviceOwnerSuspendsIt() throws Exception {
        ServiceContainer.getInstance().initialize(app, true);
        shadowOf(dpm).setDeviceOwner(admin);
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
        platform = new PlatformManager(app, null, true, "AFW_WORK_SPACE_ONLY", false, KnoxLicenseKeyType.none,
                false, -1);
        Intent intent = new Intent().putExtra("package_name", "com.example.mail");

        new DisablePersonalApplicationsJob(platform.getApplicationManager(), intent, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }, JobPriority.NORMAL).computeResult();

        assertTrue(dpm.isPackageSuspended(admin, "com.example.mail"));
    }
}
