package NorreNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garrobex.ema.event.receiver.UserActionReceiver;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import MeldeRex.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.result.JobResult;
import melderex.BisTrackingJob;
import state.ActivationState;

/**
 * A user action becomes a security event: the receiver dispatches a BIS tracking job that carries
 * the event, and the job reports it through the container's SecurityEventReporter.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityEventTest {

    private Application app;
    private JobResult result;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceContainer.getInstance().initialize(app, true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(profile);
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void deviceUnlockIsReportedAsASecurityEventByItsTrackingJob() throws Exception {
        new UserActionReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SecurityEvent.ACTION_DEVICE_UNLOCKED.ordinal(), started.getIntExtra("event_pos", -1));
        Job job = new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(started, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult jobResult, boolean reschedule) {
                result = jobResult;
            }
        });
        assertTrue(job instanceof BisTrackingJob);
        job.run();
        assertEquals(JobResult.FINISHED, result);
    }
}
