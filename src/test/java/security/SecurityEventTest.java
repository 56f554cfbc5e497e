package security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garrobex.bis.core.BlackberryAnalyticsCommon;
import com.garrobex.ema.event.receiver.UserActionReceiver;
import com.solmetro.gd.request.handlers.RequestManager;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.result.JobResult;
import jobs.BisTrackingJob;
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
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(profile);
        // The Application's own start-up services are not the ones this test looks for.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    @After
    public void tearDown() throws Exception {
        BlackberryAnalyticsCommon.getInstance().setAnalyticsEngine(null);
        BlackberryAnalyticsCommon.initialized = false;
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
        // The analytics engine as the GD runtime's native initialization hands it over.
        File historical = new File(app.getCacheDir(), "historical.json");
        BlackberryAnalyticsCommon.getInstance().setAnalyticsEngine(new RequestManager(historical));
        BlackberryAnalyticsCommon.initialized = true;
        job.run();
        assertEquals(JobResult.FINISHED, result);

        BlackberryAnalyticsCommon.getInstance().flush();
        JSONObject event = new JSONObject(Files.readAllLines(historical.toPath(), StandardCharsets.UTF_8).get(0));
        assertEquals("AE", event.getString("label"));
        assertEquals("DEVICE_UNLOCKED", event.getString("name"));
        assertEquals("SECURITY_MDM_DEVICE", event.getString("value"));
    }
}
