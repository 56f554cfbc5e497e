package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import com.garrobex.ema.service.JobIntentFactory;
import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import state.ActivationState;

/** Jobs that end in a wipe of a full-control device owner: the user's deactivation and the activation timeout. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWipeJobsTest.ShadowWipe.class)
public class DeviceWipeJobsTest {

    /** Keeps the flags and reason of the last wipe, which Robolectric does not. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowWipe extends ShadowDevicePolicyManager {
        static Integer flags;
        static CharSequence reason;

        @Implementation
        protected void wipeData(int flags) {
            ShadowWipe.flags = flags;
        }

        @Implementation
        protected void wipeData(int flags, CharSequence reason) {
            ShadowWipe.flags = flags;
            ShadowWipe.reason = reason;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Db db;
    private DirectBootProfile directBoot;

    @Before
    public void setUp() {
        ShadowWipe.flags = null;
        ShadowWipe.reason = null;
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        db = ServiceContainer.getInstance().getDb();
        directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);
        // The platform was chosen at the start, before the device owner and its mode: built again as the program does.
        ServiceContainer.reinitialize();
        db = ServiceContainer.getInstance().getDb();
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    private void run(JobType type) throws Exception {
        new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(
                JobIntentFactory.buildIntent(new JobRequest(type), app), new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult result, boolean reschedule) {
                    }
                }).run();
    }

    /**
     * Deactivating from the About screen wipes an activated full-control device owner with its external storage, and
     * with the reset protection only when the server disabled it.
     */
    @Test
    public void userDeactivationWipesTheDeviceOwner() throws Exception {
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        directBoot.setFactoryResetProtectionType(DirectBootProfile.ResetProtectionType.DISABLE);
        db.saveProfile(directBoot);

        run(JobType.USER_UNMANAGE_JOB);

        assertEquals(Integer.valueOf(DevicePolicyManager.WIPE_EXTERNAL_STORAGE
                | DevicePolicyManager.WIPE_RESET_PROTECTION_DATA), ShadowWipe.flags);
    }

    /** An activation still unfinished when its timeout fires wipes the device owner, and a finished one does not. */
    @Test
    public void activationTimeoutWipesOnlyAnUnfinishedActivation() throws Exception {
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        run(JobType.ACTIVATION_TIMEOUT_JOB);
        assertNull(ShadowWipe.flags);

        directBoot.setActivationStatus(ActivationState.ACTIVATION_IN_PROGRESS);
        db.saveProfile(directBoot);
        run(JobType.ACTIVATION_TIMEOUT_JOB);
        assertEquals(Integer.valueOf(0), ShadowWipe.flags);
        assertEquals("Activation Timed Out", String.valueOf(ShadowWipe.reason));
    }
}
