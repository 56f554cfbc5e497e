package enrollment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import app.jobs.Job;
import app.jobs.JobPriority;
import app.jobs.result.JobResult;
import state.ActivationState;

/** The personal side's enrollment completion (completePersonalEnrollment) runs while not yet activated. */
@RunWith(RobolectricTestRunner.class)
public class CompletePersonalEnrollmentJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void notActivatedPersonalSideBecomesActivated() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        ActivationChecker.getInstance().setContext(RuntimeEnvironment.getApplication());
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.NOT_ACTIVATED);
        db.saveProfile(profile);
        db.saveProfile(db.loadProfileOrCreate(DbEnum.MISC_DATA));
        int[] code = {Integer.MIN_VALUE};
        Intent intent = new Intent().putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
            }
        });
        new CompletePersonalEnrollmentJob(intent, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }, JobPriority.HIGH).run();

        assertEquals(0, code[0]);
        assertEquals(ActivationState.ACTIVATED, ((DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA)).getActivationStatus());
    }
}
