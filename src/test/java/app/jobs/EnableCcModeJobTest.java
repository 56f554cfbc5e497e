package app.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.os.ResultReceiver;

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
 * The personal side's CC mode request waits on its receiver, so the job answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class EnableCcModeJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void theWaitingReceiverGetsAnAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(app, true);
        final int[] code = {Integer.MIN_VALUE};
        JobRequest request = new JobRequest(JobType.ENABLE_CC_MODE_JOB);
        request.putExtra("enable", true);
        request.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
            }
        });

        new JobFactory(app, container).createIntentJob(JobIntentFactory.buildIntent(request, app), new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }).execute();

        assertEquals(0, code[0]);
    }
}
