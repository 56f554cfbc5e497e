package afwaccount;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.ContainerReset;

import broadcast.BroadcastRegistrar;

import com.brarovia.mdm.v1.dto.ItemList;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.afw.activation.AfwAddAccountActivity;
import com.garrobex.ema.service.platform.afw.activation.AfwAuthAccountActivity;
import com.garrobex.ema.service.platform.common.googleaccount.CommonGoogleAccountManager;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.ErrorCodeException;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The managed Google account steps that the platform's account setup runs for AFW activations. */
@RunWith(RobolectricTestRunner.class)
public class AfwAccountManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app,
            "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");

    interface Call {
        Object run() throws Exception;
    }

    @After
    public void tearDown() {
        // No account receiver left on the in-process registrar for a later test.
        ContainerReset.reset();
    }

    @Before
    public void setUp() {
        // As device owner the launcher always has a task to show the account screens in.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(admin);
    }

    private static AfwAccountManager accountSetup(String type) {
        return (AfwAccountManager) new PlatformManager(RuntimeEnvironment.getApplication(), null, true, type, false,
                KnoxLicenseKeyType.none, false, -1).getAccountSetup();
    }

    /** Runs a blocking account step on a worker; {@code screen} plays the account screen, then the looper runs. */
    private Object run(Call call, Runnable screen) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                result.set(call.run());
            } catch (Exception e) {
                result.set(e);
            }
        });
        worker.start();
        try {
            screen.run();
            long end = System.currentTimeMillis() + 30000;
            while (worker.isAlive() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                worker.join(20);
            }
            assertFalse("the account step is still waiting", worker.isAlive());
        } finally {
            // A step left waiting (a failed screen) is refused, so that it holds no later test.
            for (int i = 0; i < 500 && worker.isAlive(); i++) {
                new CommonGoogleAccountManager.ResumeActivationReceiver().onEventReceived(app, screenResult(false));
                shadowOf(Looper.getMainLooper()).idle();
                worker.join(20);
            }
        }
        return result.get();
    }

    private Intent awaitStartedScreen() {
        for (int i = 0; i < 500; i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent screenResult(boolean added) {
        return new Intent("ACTION.SET_GOOGLE_ACCOUNT_RESULT_AND_RESUME")
                .putExtra("googleAccountResultKey", added)
                .putExtra("googleAccountEmail", "jdoe@example.com")
                .putExtra("googleAccountUserId", "1234567890");
    }

    @Test
    public void googleUserIsAuthenticatedOnItsScreenAndReportedBack() throws Exception {
        AfwAccountManager accounts = accountSetup("AFW_WORK_SPACE_ONLY");

        Object result = run(() -> accounts.authenticate(false, "enrol-token", false, false), () -> {
            Intent screen = awaitStartedScreen();
            assertNotNull("the authentication screen was not opened", screen);
            assertEquals(AfwAuthAccountActivity.class.getName(), screen.getComponent().getClassName());
            assertEquals("enrol-token", screen.getStringExtra("userGoogleEnrollmentToken"));
            BroadcastRegistrar.getInstance(app).sendBroadcast(screenResult(true));
        });

        assertTrue(String.valueOf(result), result instanceof ItemList);
        ItemList items = (ItemList) result;
        assertEquals("user.google_id", items.getItem().get(0).getItemId());
        assertEquals("1234567890", BDMIUtils.getItemValueString(items.getItem().get(0)));
        assertEquals("user.email", items.getItem().get(1).getItemId());
        assertEquals("jdoe@example.com", BDMIUtils.getItemValueString(items.getItem().get(1)));
    }

    @Test
    public void aFailedAuthenticationFailsTheActivation() throws Exception {
        AfwAccountManager accounts = accountSetup("AFW_WORK_SPACE_ONLY");

        Object result = run(() -> accounts.authenticate(false, "enrol-token", false, false), () -> {
            assertNotNull(awaitStartedScreen());
            BroadcastRegistrar.getInstance(app).sendBroadcast(screenResult(false));
        });

        assertTrue(result instanceof AfwAccountException);
    }

    @Test
    public void withoutPlayStoreTheEnvironmentCheckFailsWithTheModesErrorCode() throws Exception {
        shadowOf(app.getPackageManager()).removePackage("com.android.vending");
        Object workSpaceOnly = run(() -> {
            accountSetup("AFW_WORK_SPACE_ONLY").enrollAccount(true, "token", true, false);
            return null;
        }, () -> { });
        Object fullControl = run(() -> {
            accountSetup("AFW_FULL_CONTROL").setUp();
            return null;
        }, () -> { });

        assertEquals(ErrorCode.ERROR_GOOGLE_PLAY_STORE_OUTDATED_AFW_WSO, ((AfwAccountException) workSpaceOnly).errorCode);
        assertEquals(ErrorCode.ERROR_GOOGLE_PLAY_STORE_OUTDATED, ((AfwAccountException) fullControl).errorCode);
    }

    /** The managed Google Play account of the enrolment token: Play services' work account service adds it to the device. */
    @Test
    public void managedGooglePlayAccountIsAddedFromTheEnrolmentToken() throws Exception {
        Object result = run(() -> accountSetup("AFW_WORK_SPACE_ONLY").enrollAccount(true, "afw-token-1", true, false), () -> { });

        assertNull(String.valueOf(result), result);
        assertArrayEquals(new Account[] {new Account("afw-token-1", "com.google.work")},
                AccountManager.get(app).getAccountsByType("com.google.work"));
    }

    /** Play Store and Play services are current, but the work account authenticator never comes up. */
    @Test
    public void anAuthenticatorThatNeverComesUpFailsWithItsTimeoutCode() throws Exception {
        for (String name : new String[] {"com.android.vending", "com.google.android.gms"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = name;
            installed.versionCode = 999999999;
            shadowOf(app.getPackageManager()).installPackage(installed);
        }
        Object result = run(() -> {
            accountSetup("AFW_FULL_CONTROL").setUp();
            return null;
        }, () -> { });

        assertEquals(ErrorCode.ERROR_GOOGLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT, ((ErrorCodeException) result).errorCode);
    }

    /** The device owner's managed Google account: added on its screen, with Chrome on and app configs proxied through Play. */
    @Test
    public void managedGoogleAccountIsAddedOnItsScreenWithAppConfigsThroughPlay() throws Exception {
        for (String name : new String[] {"com.android.vending", "com.google.android.gms"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = name;
            installed.versionCode = 999999999;
            shadowOf(app.getPackageManager()).installPackage(installed);
        }
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google.work");
        AfwAccountManager accounts = accountSetup("AFW_WORK_SPACE_ONLY");

        Object result = run(() -> accounts.enrollAccount(false, "ada@corp.example", true, false), () -> {
            // The working environment check answers on the main looper before the screen opens.
            Intent screen = null;
            for (int i = 0; i < 500 && screen == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                screen = shadowOf(app).getNextStartedActivity();
                sleep();
            }
            assertNotNull("the add account screen was not opened", screen);
            assertEquals(AfwAddAccountActivity.class.getName(), screen.getComponent().getClassName());
            assertEquals("ada@corp.example", screen.getStringExtra("userGoogleId"));
            BroadcastRegistrar.getInstance(app).sendBroadcast(screenResult(true));
        });

        assertNull(String.valueOf(result), result);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertTrue(shadowOf(dpm).wasSystemAppEnabled("com.android.chrome"));
        assertTrue(dpm.getApplicationRestrictions(admin, "com.google.android.gms").getBoolean("enableWorkAccountAdmin"));
        assertEquals(admin.flattenToString(), app.getSharedPreferences(
                "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler", Context.MODE_PRIVATE)
                .getString("managed_configurations_admin_component", null));
    }
}
