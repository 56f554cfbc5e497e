package notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.brarovia.mobilefusion.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;

/** The client's notices are shown with their title and are removed by the matching clear call. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperNoticeTest {

    private Application application;
    private NotificationManager manager;
    private NotificationHelper notices;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        ServiceContainer.getInstance().initialize(application, true);
        manager = application.getSystemService(NotificationManager.class);
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.device2.NotificationHelper.createChannels(manager, "General", "Low", "High");
        notices = ServiceContainer.getInstance().getNotificationHelper();
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void complianceNoticesAreTitledAndClearedByTheirClearCalls() {
        notices.onPasswordComplianceChanged("Set a longer password");
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(application.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        notices.clearPasswordComplianceNotice();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        notices.onComplianceMessage("Device is rooted");
        notices.clearComplianceNotice();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void uninstallNoticeIsRemovedWhenItsPackageIsRemoved() {
        notices.showUninstallNotification(new appmanager.ApplicationEntry("Maps", "com.example.maps", false), false);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // PackageRemovedJob hands the removed package name on to the app state manager.
        ServiceContainer.getInstance().getAppManager().onAppRemovalRequested("com.example.maps");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
