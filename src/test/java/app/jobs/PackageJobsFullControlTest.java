package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import state.ActivationState;

/**
 * Package events in full control: on the device owner (the personal side) they tell the work side
 * that personal apps changed; on the work profile they take the per-package path.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageJobsFullControlTest {

    private static final Job.CompletionHandler HANDLER = new Job.CompletionHandler() {
        @Override
        public boolean checkGate(boolean background, int priority) {
            return false;
        }

        @Override
        public void complete(JobResult result, boolean reschedule) {
        }
    };

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.managed_users", true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        db.saveProfile(directBoot);
        // The Application's own start-up services are not the polls these tests look for.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    @After
    public void tearDown() throws Exception {
        ServiceContainer.getInstance().getPlatformManager().resetState();
        ContainerReset.reset();
    }

    private static Intent packageIntent(String packageName) {
        return new Intent().setData(Uri.parse("package:" + packageName));
    }

    @Test
    public void onTheDeviceOwnerPackageEventsTellTheWorkSide() {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        Intent intent = packageIntent("com.example.personal");

        // The stand-in device offers no work profile user to bind the work side's service on.
        for (Job job : new Job[] {new PackageAddedJob(intent, HANDLER, JobPriority.NORMAL),
                new PackageRemovedJob(intent, HANDLER, JobPriority.NORMAL),
                new PackageReplacedJob(intent, HANDLER, JobPriority.NORMAL)}) {
            RuntimeException e = assertThrows(RuntimeException.class, job::execute);
            assertTrue(e.getMessage(), e.getMessage().contains("device admin target user"));
        }
    }

    @Test
    public void onTheWorkProfileARemovedPackageIsHandledOnItsOwn() throws Exception {
        new PackageRemovedJob(packageIntent("com.example.work"), HANDLER, JobPriority.NORMAL).execute();

        Intent poll = shadowOf(app).getNextStartedService();
        assertEquals(JobType.DEVICE_INFO_POLL.toString(), poll.getStringExtra("IntentType"));
    }

    @Test
    public void aReplacedPackageIsHandledBeforeThePersonalSideIsDisabled() {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfileOrCreate(DbEnum.ENROL_DATA));

        new PackageReplacedJob(packageIntent("com.example.work"), HANDLER, JobPriority.NORMAL).run();

        Intent poll = shadowOf(app).getNextStartedService();
        assertEquals(JobType.DEVICE_INFO_POLL.toString(), poll.getStringExtra("IntentType"));
    }
}
