package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.ui.applications.SSAMActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.device2.NotificationHelper;
import app.jobs.result.JobResult;

/**
 * A push about newly assigned apps raises the apps-assigned notice, which opens the self-service screen with the
 * push data.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmShowNewAssignedAppNotificationJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void anAppsPushShowsTheAppsAssignedNotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(app, true);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.createChannels(manager, "General", "Low", "High");

        Intent push = new Intent("com.google.firebase.NEW_ASSIGNED_APP").putExtra("sender", "apps").putExtra("appId", "42");
        new JobFactory(app, container).createIntentJob(push, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }).execute();

        Notification shown = shadowOf(manager).getNotification(14);
        assertEquals(app.getString(R.string.notification_applications_assigned), shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SSAMActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("42", opens.getStringExtra("appId"));
    }
}
