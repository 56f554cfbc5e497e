package app.jobs;

import static org.junit.Assert.assertTrue;

import android.content.Context;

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
import app.jobs.result.JobResult;
import state.ActivationState;

/**
 * The FCM registration poll (a default poll of an activated device) keeps polling while no FCM
 * sender id is stored, as the registrar's "Empty Sender ID" refusal asks.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmRegisterPollJobTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ServiceContainer.getInstance().initialize(context, true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        profile.setToken("device-token");
        db.saveProfile(profile);
        db.saveProfile(db.loadProfile(DbEnum.ENROL_DATA));
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void pollWithoutSenderIdKeepsPolling() throws Exception {
        PollJob poll = new JobFactory(context, ServiceContainer.getInstance())
                .createPollJob(JobType.FCM_REGISTER_POLL.toString(), new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult jobResult, boolean reschedule) {
                    }
                });
        assertTrue(poll.shouldContinue());
    }
}
