package app.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.garrobex.ema.service.JobIntentFactory;
import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;

/**
 * Once Dynamics has its key, the service is put in the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class StartServiceForegroundJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void theServiceGoesToTheForeground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(app, true);
        final boolean[] foreground = {false};

        new JobFactory(app, container).createIntentJob(
                JobIntentFactory.buildIntent(new JobRequest(JobType.START_SERVICE_FOREGROUND_JOB), app), new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean updateForeground, int foregroundMessageId) {
                foreground[0] |= updateForeground;
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }).execute();

        assertTrue(foreground[0]);
    }
}
