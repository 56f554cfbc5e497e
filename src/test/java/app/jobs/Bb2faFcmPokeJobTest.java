package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.garrobex.ema.event.receiver.FCMServiceReceiver;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.ui.bb2fa.BB2faAuthActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import state.ActivationState;

/** A sign-in request the two-factor server pushes is shown as a notice until its timeout takes it away. */
@RunWith(RobolectricTestRunner.class)
public class Bb2faFcmPokeJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    private static void run(Application app, Intent intent) throws Exception {
        new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(intent, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }).run();
    }

    @Test
    public void pushedSignInRequestIsNoticedUntilItsTimeout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Application's start made the notification channels and started its own services.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) {
        }
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(profile);
        Bundle push = new Bundle();
        push.putString("srvr", "bb2fa.example.com");
        push.putString("svc", "VPN");
        push.putString("msg", "Sign in to VPN?");
        push.putString("dA", "0");
        push.putString("to", "30");

        Robolectric.setupService(FCMServiceReceiver.class).onMessageReceived(new RemoteMessage(push));
        run(app, shadowOf(app).getNextStartedService());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notifications).getNotification(2);
        assertEquals("UEM.NOTIFICATION.CHANNEL.ID.HIGH", notice.getChannelId());
        assertEquals("VPN", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sign in to VPN?", notice.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(BB2faAuthActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("0", open.getStringExtra("dA"));
        // Thirty seconds later the request is taken away.
        ShadowAlarmManager.ScheduledAlarm removal = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(30000L, removal.triggerAtTime - SystemClock.elapsedRealtime());
        run(app, shadowOf(removal.operation).getSavedIntent());
        assertNull(shadowOf(notifications).getNotification(2));
    }
}
