package app.jobs;

import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;

/**
 * The profile owner's enrollment screen starts by asking for its CSR (instead of starting the
 * activation); before activation the job still answers, so the screen moves on instead of waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class PrepareCsrJobTest {
    private final int[] code = {Integer.MIN_VALUE};
    private final Job.CompletionHandler handler = new Job.CompletionHandler() {
        @Override
        public boolean checkGate(boolean background, int priority) {
            return false;
        }

        @Override
        public void complete(JobResult result, boolean reschedule) {
        }
    };

    @Before
    public void setUp() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    private Intent request(String key, String value) {
        return new Intent().putExtra(key, value).putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
            }
        });
    }

    @Test
    public void prepareCsrAnswersBeforeActivation() {
        new PrepareCsrJob(ServiceContainer.getInstance().getPlatformManager(),
                request("token", "t1"), handler, JobPriority.NORMAL).run();
        assertNotEquals(Integer.MIN_VALUE, code[0]);
    }
}
