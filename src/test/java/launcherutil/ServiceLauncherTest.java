package launcherutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solmetro.gd.icc.GDServiceListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import auth.AuthorizationManager;
import webapps.WebAppsResponse.AppStoreType;
import sections.AppStoreSection;

/** A launch aimed at this app goes in process to the service listener the application handed over at start. */
@RunWith(RobolectricTestRunner.class)
public class ServiceLauncherTest {

    @After
    public void tearDown() {
        AuthorizationManager.getInstance().setServiceListener(null);
    }

    @Test
    public void theUemAppStoreButtonReachesTheApplicationsServiceListener() {
        final List<Object> received = new ArrayList<>();
        // As MobileFusionClientApplication.initGoodDynamics hands over its GD service listener.
        AuthorizationManager.getInstance().setServiceListener(new GDServiceListener() {
            @Override
            public void onReceiveMessage(String application, String service, String version, String method,
                                         Object params, String[] attachments, String requestID) {
                received.add(service);
                received.add(((Map<?, ?>) params).get("location"));
            }

            @Override
            public void onMessageSent(String application, String requestID, String[] attachments) {
            }

            @Override
            public void onReceivingAttachments(String application, int numberOfAttachments, String requestID) {
            }

            @Override
            public void onReceivingAttachmentFile(String application, String path, long size, String requestID) {
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        new AppStoreSection(AppStoreType.UEM, activity.getPackageName(), null, "Apps").launch(activity);

        assertEquals("[com.solmetro.gdservice.launch, bbappStore]", received.toString());
        assertNotEquals(200, Shadows.shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
