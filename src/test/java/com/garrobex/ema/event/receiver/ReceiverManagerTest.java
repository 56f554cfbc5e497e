package com.garrobex.ema.event.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.UserHandle;
import android.content.pm.PackageManager;

import com.garrobex.ema.service.core.utils.UnmanageReason;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.JobType;
import app.jobs.result.JobResult;

/**
 * The container's ReceiverManager enables the manifest receivers the management mode needs and
 * registers the dynamic ones; stop undoes both.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverManagerTest {

    private Application app;
    private DirectBootProfile profile;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The Application's own start-up (its GT MDMProvider service) is not a receiver's doing.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) {
        }
        Db db = ServiceContainer.getInstance().getDb();
        profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        db.saveProfile(profile);
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    private int state(Class<?> receiver) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver));
    }

    @Test
    public void startEnablesAndRegistersTheReceiversAndStopTurnsThemOff() {
        ReceiverManager manager = ServiceContainer.getInstance().getEventReceiver();
        // The Application's start started it already: it starts again from stopped.
        manager.stop();
        int registeredBefore = shadowOf(app).getRegisteredReceivers().size();

        manager.start();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(BootReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(LocaleChangedReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(MyPackageReplacedReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(AccountReAuthRequiredReceiver.class));
        assertTrue(shadowOf(app).getRegisteredReceivers().size() > registeredBefore);
        // The dynamic receivers pass an app's installation and a SIM change on to EMAService.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.mail")));
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_PACKAGE_ADDED, shadowOf(app).getNextStartedService().getAction());
        assertEquals("android.intent.action.SIM_STATE_CHANGED", shadowOf(app).getNextStartedService().getAction());

        manager.stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(BootReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(LocaleChangedReceiver.class));
        assertEquals(registeredBefore, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void removedWorkProfileUnmanagesTheFirstUsersClient() throws Exception {
        // Android tells the parent user's running client, whose receivers the Application's start registered.
        app.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_REMOVED).putExtra(Intent.EXTRA_USER, UserHandle.of(10)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent removed = shadowOf(app).getNextStartedService();
        assertEquals(JobType.PROFILE_REMOVED_JOB.getActionName(), removed.getAction());

        new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(removed, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }).run();

        Intent unmanage = shadowOf(app).getNextStartedService();
        assertEquals(JobType.UNMANAGE_JOB.getActionName(), unmanage.getAction());
        assertEquals(UnmanageReason.PROFILE_REMOVAL, unmanage.getSerializableExtra("unmamage_reason", UnmanageReason.class));
    }

    @Test
    public void workProfileWithGoogleAccountsAlsoListensForAccountReAuth() {
        profile.setManagementType("AFW_WORK_SPACE_ONLY");
        profile.setAfwDomainType("AFWACCOUNTS");
        ServiceContainer.getInstance().getDb().saveProfile(profile);

        ServiceContainer.getInstance().getEventReceiver().start();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(AccountReAuthRequiredReceiver.class));
    }

    @Test
    public void knoxWorkspaceAlsoListensForFotaResultsAndTheContainersRemoval() {
        profile.setManagementType("KNOX_WORK_SPACE_ONLY");
        ServiceContainer.getInstance().getDb().saveProfile(profile);

        ServiceContainer.getInstance().getEventReceiver().start();
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.CONTAINER_REMOVED"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(UpdateFotaVersionResultReceiver.class));
        assertEquals("com.samsung.android.knox.intent.action.CONTAINER_REMOVED", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void bb2faOnlyClientEnablesTheBootReceiversButRegistersNoDynamicOnes() {
        profile.setManagementType("NON_MDM_BB2FA");
        ServiceContainer.getInstance().getDb().saveProfile(profile);
        // Counted without the receivers the Application's start registered.
        ServiceContainer.getInstance().getEventReceiver().stop();
        int registeredBefore = shadowOf(app).getRegisteredReceivers().size();

        ServiceContainer.getInstance().getEventReceiver().start();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(BootReceiver.class));
        assertEquals(registeredBefore, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void startOnAFreshInstallEnablesTheBootReceivers() {
        // A fresh install: the Application's start finds no direct boot data stored yet.
        ServiceContainer.getInstance().getDb().clearProfiles(DbEnum.DIRECT_BOOT_DATA);

        ServiceContainer.getInstance().getEventReceiver().start();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(BootReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(DirectBootReceiver.class));
    }
}
