package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import org.junit.After;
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
 * The cert store state poll (scheduled by UserPresentJob once the credential store is ready) ends
 * when the store is ready, whichever secure storage provider holds the CA certificates.
 */
@RunWith(RobolectricTestRunner.class)
public class CertStoreStatePollJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private JobResult result;

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void pollEndsOnceTheStoreIsReadyWithATimaStore() throws Exception {
        ServiceContainer.getInstance().initialize(context, true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        profile.setToken("device-token");
        profile.setSecureStorageProviderName("TimaKeyStore");
        db.saveProfile(profile);

        new JobFactory(context, ServiceContainer.getInstance())
                .createPollJob(JobType.CERT_STORE_STATE_POLL.toString(), new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult jobResult, boolean reschedule) {
                        result = jobResult;
                    }
                }).run();

        assertEquals(JobResult.FINISHED, result);
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
