package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    private final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void createsTheThreeChannelsOnceWithTheirImportance() {
        assertFalse(NotificationHelper.hasChannels(manager));

        NotificationHelper.createChannels(manager, "General", "Low", "High");
        assertTrue(NotificationHelper.hasChannels(manager));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
                manager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.DEFAULT").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                manager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.LOW").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.HIGH").getImportance());

        // Existing channels are kept: a second call does not rename them.
        NotificationHelper.createChannels(manager, "Other", "Other", "Other");
        assertEquals("General", manager.getNotificationChannel("UEM.NOTIFICATION.CHANNEL.ID.DEFAULT").getName().toString());
    }
}
