package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.ui.DialogInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import state.ActivationState;

/** Snoozing the reboot notice shows it again later and keeps the reboot the command asked for. */
@RunWith(RobolectricTestRunner.class)
public class RebootSnoozeJobTest {

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The services the Application started itself.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(profile);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    private void run(Intent intent) throws Exception {
        new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(intent, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult jobResult, boolean reschedule) {
            }
        }).run();
    }

    private Intent alarmFor(JobType type) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (type.toString().equals(intent.getStringExtra("IntentType"))) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void rebootAfterASnoozeKeepsTheCommandsReason() throws Exception {
        Intent command = new Intent(JobType.REBOOT_NOTIFICATION_JOB.getActionName())
                .putExtra("reboot.reason.key", "Reboot IT command comes");
        run(command);

        // The user snoozes from the notice: the receiver the client registers at start takes the notice away and
        // hands the snooze to the service.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notifications).getNotification(15);
        notice.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(15));
        run(shadowOf(app).getNextStartedService());
        // Ten minutes later the notice comes back, and a minute after it the device reboots.
        Intent nextNotice = alarmFor(JobType.REBOOT_NOTIFICATION_JOB);
        assertEquals(2, nextNotice.getIntExtra("reboot.notification.number.key", 0));
        assertEquals("Reboot IT command comes", nextNotice.getStringExtra("reboot.reason.key"));
        run(nextNotice);

        assertEquals("Reboot IT command comes", alarmFor(JobType.REBOOT_JOB).getStringExtra("reboot.reason.key"));
    }

    @Test
    public void theNoticeAfterTheFifthSnoozeCanNoLongerBeSnoozed() throws Exception {
        run(new Intent(JobType.REBOOT_NOTIFICATION_JOB.getActionName()).putExtra("reboot.notification.number.key", 6)
                .putExtra("reboot.reason.key", "Reboot IT command comes"));

        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(15);
        assertNull(notice.actions);
        assertEquals(app.getString(R.string.reboot_required_notification_text_no_snooze), shadowOf(notice).getContentText().toString());
        assertEquals("Reboot IT command comes", alarmFor(JobType.REBOOT_JOB).getStringExtra("reboot.reason.key"));
    }

    @Test
    public void withNotificationsOffTheRebootNoticeOpensAsADialogWithItsSnoozeInTheForeground() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The user turns the client's notices off.
        NotificationChannel notices = notifications.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.DEFAULT");
        notices.setImportance(NotificationManager.IMPORTANCE_NONE);
        notifications.createNotificationChannel(notices);
        ServiceContainer.getInstance().getPlatformManager().getActivityLauncher().setForeground(true);

        run(new Intent(JobType.REBOOT_NOTIFICATION_JOB.getActionName()).putExtra("reboot.reason.key", "Reboot IT command comes"));

        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogInfoActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getBooleanExtra("NotificationSnoozeButtonKey", false));
        assertEquals("Reboot IT command comes", dialog.getStringExtra("reboot.reason.key"));
    }
}
