package provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.googleaccount.CommonGoogleAccountManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Managed Google account provisioning into the Knox container. */
@RunWith(RobolectricTestRunner.class)
public class KnoxAccountProvisionerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAccountIsEnrolledAfterTheWorkingEnvironmentWasEnsured() throws Exception {
        account.AccountRemover setup = accountSetup();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // setUp whitelists the Play Store in the container; enrolling the account whitelists it again.
        Future<String> enrolled = executor.submit(() -> {
            setup.setUp();
            return setup.enrollAccount(false, "user@example.com", false, false);
        });
        Intent result = new Intent("ACTION.SET_GOOGLE_ACCOUNT_RESULT_AND_RESUME")
                .putExtra("googleAccountResultKey", true).putExtra("googleGsfKey", "gsf");
        long end = System.currentTimeMillis() + 10000;
        while (!enrolled.isDone() && System.currentTimeMillis() < end) {
            // The provisioning activity's answer to each wait.
            new CommonGoogleAccountManager.ResumeActivationReceiver().onEventReceived(app, result);
            Thread.sleep(20);
        }
        executor.shutdown();
        assertEquals("gsf", enrolled.get(0, TimeUnit.MILLISECONDS));
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, com.garrobex.ema.ui.pfw.PfwProvisioningContainerActivity.class)));
    }

    /** The provisioning screen's refusal of the managed account ends the enrolment with the screen's reason. */
    @Test
    public void refusedAccountEndsTheEnrolmentWithTheScreensReason() throws Exception {
        account.AccountRemover setup = accountSetup();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> enrolled = executor.submit(() -> setup.enrollAccount(false, "user@example.com", false, false));
        Intent result = new Intent("ACTION.SET_GOOGLE_ACCOUNT_RESULT_AND_RESUME")
                .putExtra("googleAccountResultKey", false).putExtra("errorMessageKey", "account refused");
        long end = System.currentTimeMillis() + 10000;
        while (!enrolled.isDone() && System.currentTimeMillis() < end) {
            new CommonGoogleAccountManager.ResumeActivationReceiver().onEventReceived(app, result);
            Thread.sleep(20);
        }
        executor.shutdown();
        ExecutionException failure = assertThrows(ExecutionException.class, () -> enrolled.get(0, TimeUnit.MILLISECONDS));
        assertTrue(failure.getCause() instanceof KnoxAccountFailureException);
        assertTrue(failure.getCause().getMessage(), failure.getCause().getMessage().endsWith("Reason: account refused"));
    }

    /** The Knox dual-space account set-up of a device owner, without a Knox licence. */
    private account.AccountRemover accountSetup() {
        // As device owner the launcher always has a task to show the provisioning screens in.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        return new PlatformManager(app, null, true, "KNOX_DUAL_SPACE", false, KnoxLicenseKeyType.none, false, 100)
                .getAccountSetup();
    }
}
