package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.brarovia.mobilefusion.client.R;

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
 * A work profile turned off by the administrator raises the work-profile-disabled notice.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileStateChangedJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void aDisabledWorkProfileShowsItsNotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(app, true);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.createChannels(manager, "General", "Low", "High");

        Intent changed = new Intent("com.garrobex.ema.service.platform.afw.profile.state_changed")
                .putExtra("admin.target.user.enabled", false);
        new JobFactory(app, container).createIntentJob(changed, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }).execute();

        Notification shown = shadowOf(manager).getNotification(12);
        assertEquals(app.getString(R.string.work_profile_disabled_notification_title),
                shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.work_profile_disabled_notification_message),
                shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
