package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.jobs.Job;
import app.jobs.JobRequest;
import app.jobs.JobType;
import app.jobs.result.JobResult;

/**
 * The safe-mode container opens the client database and hands out the services built on it; the
 * facade turns a job the container's scheduler sent into a queued job that runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceContainerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceContainer.getInstance().initialize(app, true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setToken("device-token");
        db.saveProfile(profile);
    }

    @After
    public void tearDown() {
        ServiceContainer.instance = new ServiceContainer();
    }

    @Test
    public void jobSentByTheContainersSchedulerIsRunByTheFacade() throws Exception {
        shadowOf(app).clearStartedServices();
        ServiceContainer.getInstance().getJobScheduler().scheduleJob(new JobRequest(JobType.REAPPLY_IT_POLICY_JOB));

        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName(), intent.getComponent().getPackageName());
        assertEquals(EMAService.class.getName(), intent.getComponent().getClassName());

        CountDownLatch done = new CountDownLatch(1);
        JobResult[] result = new JobResult[1];
        EmaServiceFacade.getInstance().processIntent(intent, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult jobResult, boolean reschedule) {
                result[0] = jobResult;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The device is not activated, so the job is skipped rather than run.
        assertEquals(JobResult.SKIPPED, result[0]);
    }

    @Test
    public void reinitializeBuildsAFreshContainerOnTheSameDatabase() {
        ServiceContainer old = ServiceContainer.getInstance();
        Db oldDb = old.getDb();

        ServiceContainer.reinitialize();

        ServiceContainer fresh = ServiceContainer.getInstance();
        assertNotSame(old, fresh);
        assertNotSame(oldDb, fresh.getDb());
        assertEquals("device-token", ((DirectBootProfile) fresh.getDb().getProfile(DbEnum.DIRECT_BOOT_DATA)).getToken());
    }
}
