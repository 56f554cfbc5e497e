package com.garrobex.ema.service.platform.afw.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.UserManager;

import app.config.ActivationException;
import app.config.ActivityLauncherImpl;

import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;
import com.garrobex.ema.ui.SplashScreenActivity;
import com.garrobex.emalib.util.ErrorCode;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import provisioning.ProvisioningException;

@RunWith(RobolectricTestRunner.class)
public class AfwActivatorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, ClientDeviceAdminReceiver.class);
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ShadowDevicePolicyManager shadowDpm = shadowOf(dpm);

    interface Call {
        void run() throws Exception;
    }

    /**
     * Runs the activator's blocking create call on a worker; on the main thread, opens the activation screen that
     * it launches, hands the platform provisioning intent that the screen starts to {@code platform}, and
     * returns what the create call threw.
     */
    private Throwable provision(Call create, PlatformStep platform) throws Exception {
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                create.run();
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        worker.start();
        Intent screen = null;
        for (int i = 0; i < 500 && screen == null; i++) {
            screen = shadowOf(app).getNextStartedActivity();
            if (screen == null) {
                Thread.sleep(10);
            }
        }
        assertNotNull("the activation screen was not launched", screen);
        assertEquals(AfwActivationActivity.class.getName(), screen.getComponent().getClassName());
        ActivityController<AfwActivationActivity> controller =
                Robolectric.buildActivity(AfwActivationActivity.class, screen).create();
        platform.run(controller.get(), shadowOf(controller.get()).getNextStartedActivityForResult().intent);
        shadowOf(Looper.getMainLooper()).idle();
        worker.join(10000);
        assertFalse(worker.isAlive());
        return thrown.get();
    }

    interface PlatformStep {
        void run(AfwActivationActivity screen, Intent provisioning);
    }

    private AfwActivator newActivator() {
        ActivityLauncherImpl launcher = new ActivityLauncherImpl(app);
        launcher.setForeground(true);
        return new AfwActivator(app, null, admin, launcher);
    }

    private static Bundle extras(String managementType) {
        Bundle bundle = new Bundle();
        bundle.putString("management_type", managementType);
        return bundle;
    }

    @Test
    public void workProfileIsProvisionedAndTheSplashScreenDisabled() throws Exception {
        AfwActivator activator = newActivator();
        AtomicReference<Intent> sent = new AtomicReference<>();

        Throwable thrown = provision(() -> activator.createWorkProfile(null, "pw", "nonce-1", "uac-1", false,
                extras("AFW_USER_PRIVACY"), false, true, false, false, "keystore", "truststore"),
                (screen, provisioning) -> {
                    sent.set(provisioning);
                    // The platform reports the new profile by broadcast before the screen's result.
                    app.sendBroadcast(new Intent(DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED));
                });

        assertNull(thrown);
        Intent provisioning = sent.get();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provisioning.getAction());
        assertEquals(admin, provisioning.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        PersistableBundle adminExtras = provisioning.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals("nonce-1", adminExtras.getString("NONCE"));
        assertEquals("keystore", adminExtras.getString("client.keystore"));
        assertTrue(adminExtras.getBoolean("migrate_database"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SplashScreenActivity.class)));
    }

    @Test
    public void cancelledDeviceOwnerProvisioningFailsTheActivation() throws Exception {
        AfwActivator activator = newActivator();
        AtomicReference<String> action = new AtomicReference<>();

        Throwable thrown = provision(() -> activator.createDeviceOwner(null, "pw", "nonce-2", "uac-2", false,
                extras("AFW_WORK_SPACE_ONLY"), false, true, true),
                (screen, provisioning) -> {
                    action.set(provisioning.getAction());
                    shadowOf(screen).receiveResult(provisioning, Activity.RESULT_CANCELED, null);
                });

        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE, action.get());
        assertTrue(thrown instanceof ProvisioningException);
        assertEquals(ErrorCode.ERROR_AFW_DEVICE_OWNER_CREATION, ((ProvisioningException) thrown).errorCode);
    }

    @Test
    public void cancelledWorkProfileProvisioningFailsTheActivation() throws Exception {
        AfwActivator activator = newActivator();

        Throwable thrown = provision(() -> activator.createWorkProfile(null, "pw", "nonce-4", "uac-4", false,
                extras("AFW_USER_PRIVACY"), false, true, false, false, "keystore", "truststore"),
                (screen, provisioning) -> shadowOf(screen).receiveResult(provisioning, Activity.RESULT_CANCELED, null));

        assertTrue(thrown instanceof ProvisioningException);
        assertEquals(ErrorCode.ERROR_WORKSPACE_NOT_CREATED, ((ProvisioningException) thrown).errorCode);
    }

    /** With no screen of the app left, a provisioning that needs the user stops at once instead of waiting. */
    @Test
    public void withTheAppsScreensClosedAnInteractiveProvisioningFailsAtOnce() throws Exception {
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                newActivator().createWorkProfile(null, "pw", "nonce-5", "uac-5", false,
                        extras("AFW_USER_PRIVACY"), false, false, false, false, "keystore", "truststore");
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        worker.setDaemon(true);
        worker.start();
        worker.join(10000);

        assertTrue(thrown.get() instanceof ActivationException);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fullControlOnADeviceOwnerAddsAnAffiliatedProfileWithoutConsent() throws Exception {
        shadowDpm.setDeviceOwner(admin);
        AfwActivator activator = newActivator();
        AtomicReference<Intent> sent = new AtomicReference<>();

        Throwable thrown = provision(() -> activator.createWorkProfile(null, "pw", "nonce-3", "uac-3", false,
                extras("AFW_FULL_CONTROL"), false, true, false, true, null, null),
                (screen, provisioning) -> {
                    sent.set(provisioning);
                    shadowOf(screen).receiveResult(provisioning, Activity.RESULT_OK, null);
                });

        assertNull(thrown);
        Intent provisioning = sent.get();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provisioning.getAction());
        assertTrue(provisioning.getBooleanExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_USER_CONSENT, false));
        PersistableBundle adminExtras = provisioning.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        // A fresh affiliation id, shared by the device owner and the new profile. (Robolectric's
        // getAffiliationIds hands out its own set, which setAffiliationIds clears, so the id is read from the extras.)
        assertEquals(36, adminExtras.getString("affiliation_id").length());
        assertTrue(adminExtras.getBoolean("dual_space"));
        // With the CSR sent from the profile owner, the splash screen stays enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SplashScreenActivity.class)));
    }

    @Test
    public void removingTheDeviceOwnerLiftsTheFactoryResetBanAndWipes() {
        shadowDpm.setDeviceOwner(admin);
        dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET);

        newActivator().removeManagedProfile(true, true, null);

        assertFalse(dpm.getUserRestrictions(admin).getBoolean(UserManager.DISALLOW_FACTORY_RESET));
        assertEquals(1, shadowDpm.getWipeCalledTimes());
    }

    @Test
    public void anAppThatOwnsNothingWipesNothing() {
        newActivator().removeManagedProfile(true, false, null);

        assertEquals(0, shadowDpm.getWipeCalledTimes());
    }
}
