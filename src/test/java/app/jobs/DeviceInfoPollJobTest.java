package app.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.ema.service.persistence.Db;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;

/**
 * In AFW full control the device info poll passes the mode gate even while the personal side is
 * still enabled, which holds back the other jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPollJobTest {

    private final Job.CompletionHandler handler = new Job.CompletionHandler() {
        @Override
        public boolean checkGate(boolean background, int priority) {
            return false;
        }

        @Override
        public void complete(JobResult result, boolean reschedule) {
        }
    };

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void fullControlDoesNotHoldBackTheDeviceInfoPoll() {
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(RuntimeEnvironment.getApplication(), true);
        Db db = container.getDb();
        DisablePersonalSideClientJobTest.activateInFullControl(db);

        Job otherJob = new Job(handler, JobPriority.NORMAL) {
            @Override
            protected void execute() {
            }

            @Override
            protected String getJobName() {
                return "OtherJob";
            }
        };
        assertFalse(otherJob.isModeAllowed());

        DeviceInfoPollJob job = new DeviceInfoPollJob(RuntimeEnvironment.getApplication(), db,
                container.getDeviceInfoSender(), handler, JobPriority.NORMAL);
        assertTrue(job.isModeAllowed());
    }
}
