package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.brarovia.mobilefusion.client.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    private final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void createsTheThreeChannelsOnceWithTheirImportance() {
        // The Application's start has created them with its channel names.
        assertTrue(NotificationHelper.hasChannels(manager));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
                manager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.DEFAULT").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                manager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.LOW").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.HIGH").getImportance());

        String name = RuntimeEnvironment.getApplication().getString(R.string.notification_channel_name_high_priority);
        assertEquals(name, manager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.DEFAULT").getName().toString());

        // Existing channels are kept: a second call does not rename them.
        NotificationHelper.createChannels(manager, "Other", "Other", "Other");
        assertEquals(name, manager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.DEFAULT").getName().toString());
    }
}
