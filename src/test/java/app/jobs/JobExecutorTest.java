package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jobs.JobFactory;
import app.ContainerReset;
import app.EmaServiceFacade;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import com.garrobex.ema.service.JobIntentFactory;

/**
 * Jobs made by the JobFactory wait in the serial queue of the JobExecutor and run one at a time,
 * most urgent first.
 */
@RunWith(RobolectricTestRunner.class)
public class JobExecutorTest {

    private final List<String> ran = Collections.synchronizedList(new ArrayList<>());
    private JobFactory factory;

    @Before
    public void setUp() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA));
        factory = new JobFactory(RuntimeEnvironment.getApplication(), ServiceContainer.getInstance());
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    private Job.CompletionHandler recording(String name, CountDownLatch done) {
        return new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
                ran.add(name);
                done.countDown();
            }
        };
    }

    private static Job.CompletionHandler blocking(CountDownLatch started, CountDownLatch release) {
        return new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
                started.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
    }

    private Job intentJob(JobType type, Job.CompletionHandler handler) throws Exception {
        return factory.createIntentJob(JobIntentFactory.buildIntent(new JobRequest(type), RuntimeEnvironment.getApplication()), handler);
    }

    @Test
    public void waitingSerialJobsRunMostUrgentFirstAndAnIdenticalPollIsQueuedOnce() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch blockerStarted = new CountDownLatch(1);
        Job blocker = intentJob(JobType.LOCALE_CHANGED_JOB, blocking(blockerStarted, release));
        JobExecutor executor = JobExecutor.getInstance();
        executor.addSerialJob(blocker);
        assertTrue(blockerStarted.await(10, TimeUnit.SECONDS));

        CountDownLatch lowDone = new CountDownLatch(1);
        CountDownLatch unused = new CountDownLatch(3);
        executor.addSerialJob(factory.createPollJob(JobType.SEND_APP_FEEDBACK_POLL.toString(), recording("LOW feedback poll", lowDone)));
        executor.addSerialJob(factory.createPollJob(JobType.COMMAND_POLL.toString(), recording("NORMAL command poll", unused)));
        executor.addSerialJob(factory.createPollJob(JobType.COMMAND_POLL.toString(), recording("NORMAL command poll again", unused)));
        executor.addSerialJob(factory.createPollJob(JobType.CLEAN_UP_POLL.toString(), recording("NORMAL clean-up poll", unused)));
        executor.addSerialJob(intentJob(JobType.CLIENT_UPGRADE_JOB, recording("URGENT client upgrade", unused)));
        release.countDown();

        assertTrue(lowDone.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("URGENT client upgrade", "NORMAL command poll", "NORMAL clean-up poll", "LOW feedback poll"), ran);
    }

    @Test
    public void anInstallRequestAlreadyWaitingInTheParallelQueueIsNotQueuedAgain() throws Exception {
        int workers = Runtime.getRuntime().availableProcessors();
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch busy = new CountDownLatch(workers);
        for (int i = 0; i < workers; i++) {
            EmaServiceFacade.getInstance().processIntent(JobIntentFactory.buildIntent(new JobRequest(JobType.BIS_TRACKING_JOB),
                    RuntimeEnvironment.getApplication()), blocking(busy, release));
        }
        assertTrue(busy.await(10, TimeUnit.SECONDS));

        CountDownLatch installs = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            JobRequest request = new JobRequest(JobType.APP_INSTALL_JOB);
            request.putExtra("AppPackageName", "com.example.chat");
            EmaServiceFacade.getInstance().processIntent(JobIntentFactory.buildIntent(request, RuntimeEnvironment.getApplication()),
                    recording("install", installs));
        }
        release.countDown();

        assertFalse(installs.await(2, TimeUnit.SECONDS));
        assertEquals(1, installs.getCount());
    }
}
