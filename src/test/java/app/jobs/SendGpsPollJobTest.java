package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.GeoLocationProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import MeldeRex.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import state.ActivationState;

/**
 * The location send poll (one of the core polls started after boot) runs at the check-in interval
 * of the location policy, and ends without error where no location policy is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class SendGpsPollJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Db db;
    private JobResult result;

    @Before
    public void setUp() {
        ServiceContainer.getInstance().initialize(context, true);
        db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        profile.setToken("device-token");
        db.saveProfile(profile);
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    private void runPoll() throws Exception {
        new JobFactory(context, ServiceContainer.getInstance())
                .createPollJob(JobType.SEND_GPS_POLL.toString(), new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult jobResult, boolean reschedule) {
                        result = jobResult;
                    }
                }).run();
    }

    @Test
    public void pollRunsAtTheCheckinIntervalAndEndsWithoutALocationPolicy() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        runPoll();
        assertEquals(JobResult.FINISHED, result);
        assertNull(alarms.getNextScheduledAlarm());

        GeoLocationProfile location = db.getOrCreateProfile("location", DbEnum.GEOLOCATION_PROFILE);
        location.setMinTime(120000L);
        db.saveProfile(location);
        runPoll();
        assertEquals(JobResult.FINISHED, result);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(JobType.SEND_GPS_POLL.toString(), shadowOf(alarm.operation).getSavedIntent().getStringExtra("IntentType"));
        assertEquals(120000L, alarm.triggerAtTime - SystemClock.elapsedRealtime());
    }
}
