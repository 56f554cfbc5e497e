package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garrobex.ema.service.persistence.Bb2faProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.emalib.util.ErrorCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;

/**
 * Like the other 2FA jobs, the pre-auth request runs whatever the activation state, and answers
 * its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class Bb2faPreAuthRequestJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void runsOnANotActivatedDeviceAndReportsTheDurationError() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA));
        Map<String, String> params = new HashMap<>();
        params.put(Bb2faProfile.PRE_AUTHENTICATION_MAXIMUM_DURATION_HOURS, "12");
        db.saveProfile(new Bb2faProfile(0, "Bb2faProfile", null, params));

        int[] answer = {Integer.MIN_VALUE};
        Intent intent = new Intent();
        intent.putExtra("DURATION_HOURS", "0");
        intent.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer[0] = resultCode;
            }
        });

        Job.CompletionHandler handler = new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        };
        new Bb2faPreAuthRequestJob(intent, handler, JobPriority.NORMAL).run();

        assertEquals(ErrorCode.ERROR_BB2FA_PRE_AUTH_MINIMUM.getValue(), answer[0]);
        // The message the request screen shows carries the limit.
        assertTrue(ErrorCode.valueOfInt(answer[0]).getErrorMessage(RuntimeEnvironment.getApplication().getResources())
                .contains("1"));

        intent.putExtra("DURATION_HOURS", "13");
        new Bb2faPreAuthRequestJob(intent, handler, JobPriority.NORMAL).run();

        assertEquals(ErrorCode.ERROR_BB2FA_PRE_AUTH_MAXIMUM.getValue(), answer[0]);
        assertTrue(ErrorCode.valueOfInt(answer[0]).getErrorMessage(RuntimeEnvironment.getApplication().getResources())
                .contains("12"));

        // A valid duration the management server cannot be asked for (none is enrolled) fails the request as a whole.
        intent.putExtra("DURATION_HOURS", "12");
        new Bb2faPreAuthRequestJob(intent, handler, JobPriority.NORMAL).run();
        assertEquals(ErrorCode.ERROR_BB2FA_PRE_AUTH_FAILED.getValue(), answer[0]);
    }
}
