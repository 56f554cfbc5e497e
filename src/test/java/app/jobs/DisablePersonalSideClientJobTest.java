package app.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import state.ActivationState;

/**
 * The job keeps the service in the foreground while it disables the personal side, and leaves the
 * foreground afterwards only when the service was not there before.
 */
@RunWith(RobolectricTestRunner.class)
public class DisablePersonalSideClientJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void foregroundIsRestoredAfterDisablingThePersonalSide() {
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(RuntimeEnvironment.getApplication(), true);

        assertEquals(List.of(true, false), foregroundRequests(container, false));
        assertEquals(List.of(true), foregroundRequests(container, true));
    }

    @Test
    public void inFullControlOtherJobsWaitUntilThePersonalSideIsDisabled() {
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(RuntimeEnvironment.getApplication(), true);
        activateInFullControl(container.getDb());

        assertEquals(JobResult.SKIPPED, fcmPokeResult());
        foregroundRequests(container, false);
        assertEquals(JobResult.FINISHED, fcmPokeResult());
    }

    /** An activated AFW full control client; also used by the device info poll test. */
    public static void activateInFullControl(Db db) {
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        profile.setManagementType("AFW_FULL_CONTROL");
        db.saveProfile(profile);
    }

    /** How a plain job (an FCM poke) ends now; also used by the client upgrade test. */
    public static JobResult fcmPokeResult() {
        JobResult[] result = new JobResult[1];
        new FcmPokeJob(new Intent(), new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult jobResult, boolean reschedule) {
                result[0] = jobResult;
            }
        }, JobPriority.NORMAL).run();
        return result[0];
    }

    private static List<Boolean> foregroundRequests(ServiceContainer container, boolean wasForeground) {
        List<Boolean> requests = new ArrayList<>();
        new DisablePersonalSideClientJob(container, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean foreground, int messageId) {
                assertEquals(R.string.service_notification_title, messageId);
                requests.add(foreground);
                return wasForeground;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }, JobPriority.NORMAL).execute();
        return requests;
    }
}
