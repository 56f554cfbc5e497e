package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.os.UserManager;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import state.ActivationState;

/**
 * The upgrade job queued at each service start runs on a client not yet activated (no direct boot
 * data stored): nothing is upgraded and the default polls are started, as after any upgrade check.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientUpgradeJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private JobResult result;

    @Before
    public void setUp() {
        ServiceContainer.getInstance().initialize(app, true);
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    private void runJob() {
        new ClientUpgradeJob(new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult jobResult, boolean reschedule) {
                result = jobResult;
            }
        }, JobPriority.URGENT).run();
    }

    @Test
    public void notActivatedClientStartsTheDefaultPolls() {
        assertNull(ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA));

        runJob();

        assertEquals(JobResult.FINISHED, result);
        // The default polls are started, the device report's among them.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(
                sent -> JobType.DEVICE_INFO_POLL.toString().equals(sent.getStringExtra("IntentType"))));
    }

    @Test
    public void activatedClientOfALockedUserRetriesTheUpgradeInFifteenMinutes() {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(profile);
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        long before = SystemClock.elapsedRealtime();

        runJob();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(JobType.CLIENT_UPGRADE_JOB.toString(), shadowOf(alarm.operation).getSavedIntent().getStringExtra("IntentType"));
        assertEquals(before + 15 * 60 * 1000L, alarm.triggerAtTime);
    }
}
