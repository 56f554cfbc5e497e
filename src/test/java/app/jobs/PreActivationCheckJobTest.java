package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;

/** The splash screen's preactivation request (clearCache) is answered before the device is activated. */
@RunWith(RobolectricTestRunner.class)
public class PreActivationCheckJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void notActivatedDeviceGetsPreactivationApplied() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        int[] code = {Integer.MIN_VALUE};
        Bundle[] answer = new Bundle[1];
        Intent intent = new Intent().putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
                answer[0] = resultData;
            }
        });
        new PreActivationCheckJob(intent, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }, JobPriority.HIGH).run();

        assertEquals(0, code[0]);
        assertTrue(answer[0].getBoolean("result"));
    }
}
