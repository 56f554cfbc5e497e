package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import app.ContainerReset;
import app.config.ActivityLauncherImpl;

/**
 * A JobRequest is scheduled as a start of the job service: at once, or later through an alarm
 * that can be cancelled by its job type.
 */
@RunWith(RobolectricTestRunner.class)
public class JobSchedulerTest {

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    private Application context;
    private JobScheduler scheduler;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        scheduler = new JobScheduler("com.garrobex.ema.service.EMAService", context.getPackageName(),
                new ActivityLauncherImpl(context));
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The Application's own start-up services come first.
        while (shadowOf(context).getNextStartedService() != null) {
        }
    }

    @Test
    public void delayedPollIsKeptAsAnAlarmUntilCancelled() {
        scheduler.schedulePollIn(JobType.COMMAND_POLL, 60000);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(android.os.SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(JobType.COMMAND_POLL.getActionName(), intent.getAction());
        assertEquals(JobType.COMMAND_POLL.toString(), intent.getStringExtra("IntentType"));
        assertEquals("com.garrobex.ema.service.EMAService", intent.getComponent().getClassName());

        scheduler.cancelPoll(JobType.COMMAND_POLL);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void immediateJobIsSentAtOnceWithItsExtras() {
        JobRequest request = new JobRequest(JobType.WIPE_DEVICE);
        request.putExtra("wipeSdCard", true);
        scheduler.scheduleJob(request);

        assertNull(alarms.getNextScheduledAlarm());
        Intent sent = shadowOf(context).getNextStartedService();
        assertEquals("com.garrobex.ema.service.EMAService", sent.getComponent().getClassName());
        assertEquals(JobType.WIPE_DEVICE.getActionName(), sent.getAction());
        assertTrue(sent.getBooleanExtra("wipeSdCard", false));
    }
}
