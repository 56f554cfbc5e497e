package app.jobs;

import static org.junit.Assert.assertEquals;

import android.app.NotificationManager;
import android.content.Context;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.NotificationHelper;
import app.jobs.result.JobResult;
import state.ActivationState;

/**
 * Channels created under the previous locale take the names of the current one.
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleChangedJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void existingChannelsAreRenamedIntoTheNewLocale() {
        Context context = RuntimeEnvironment.getApplication();
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(context, true);
        // The job runs only on an activated device.
        DirectBootProfile profile = container.getDb().loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        container.getDb().saveProfile(profile);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper.createChannels(manager, "Notifications importantes", "Notifications générales",
                "Notifications urgentes");

        new LocaleChangedJob(new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }, JobPriority.NORMAL).execute();

        assertEquals(context.getString(R.string.notification_channel_name_high_priority),
                manager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.DEFAULT").getName().toString());
        assertEquals(context.getString(R.string.notification_channel_name_general),
                manager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.LOW").getName().toString());
        assertEquals(context.getString(R.string.notification_channel_name_max_priority),
                manager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.HIGH").getName().toString());
    }
}
