package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import enrollment.CompletePersonalEnrollmentJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import app.jobs.result.JobResult;
import state.ActivationState;

/** Jobs that answer their caller before the device (or the personal side) is activated. */
@RunWith(RobolectricTestRunner.class)
public class JobsBeforeActivationTest {

    private final int[] code = {Integer.MIN_VALUE};
    private final Bundle[] answer = new Bundle[1];
    private final Intent request = new Intent().putExtra("ResultReceiver", new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            code[0] = resultCode;
            answer[0] = resultData;
        }
    });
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

    /** The splash screen's preactivation request (clearCache). */
    @Test
    public void notActivatedDeviceGetsPreactivationApplied() {
        new PreActivationCheckJob(request, handler, JobPriority.HIGH).run();

        assertEquals(0, code[0]);
        assertTrue(answer[0].getBoolean("result"));
    }

    /** The personal side's enrollment completion (completePersonalEnrollment). */
    @Test
    public void notActivatedPersonalSideBecomesActivated() {
        ActivationChecker.getInstance().setContext(RuntimeEnvironment.getApplication());
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.NOT_ACTIVATED);
        db.saveProfile(profile);
        db.saveProfile(db.loadProfileOrCreate(DbEnum.MISC_DATA));

        new CompletePersonalEnrollmentJob(request, handler, JobPriority.HIGH).run();

        assertEquals(0, code[0]);
        assertEquals(ActivationState.ACTIVATED, ((DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA)).getActivationStatus());
    }
}
