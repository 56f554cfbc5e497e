package deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.ContainerReset;
import app.ServiceContainer;
import app.config.PermissionDeclinedException;
import app.jobs.Job;
import app.jobs.JobPriority;
import app.jobs.PermissionGrantedJob;
import app.jobs.result.JobResult;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import state.ActivationState;

/**
 * After enrolment's profile set-up, the permission requests work: a subscription info read without
 * the phone-state permission, handled as DeviceStatusReporter handles it, asks the user on the
 * permissions notification, and the permission result job runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStatePermissionRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ServiceContainer.getInstance().initialize(context, true);
        Db db = ServiceContainer.getInstance().getDb();
        ServiceContainer.getInstance().getActivationHelper().initProfiles(db);
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        ServiceContainer.getInstance().getPlatformManager().getNotifier().createNotificationChannels();
    }

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void missingPhoneStatePermissionIsAskedFor() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setReadPhoneStatePermission(false);
        try {
            ServiceContainer.getInstance().getPlatformManager().getDeviceInfo().getSubscriptionInfo();
            fail("expected PermissionDeclinedException");
        } catch (PermissionDeclinedException e) {
            ServiceContainer.getInstance().getPermissionRequester().requestPermission(e.getPermission(), e.isPermanentlyDenied());
        }
        assertNotNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(16));
    }

    @Test
    public void permissionResultJobFinishes() {
        Intent intent = new Intent()
                .putStringArrayListExtra("permissionsGranted", new ArrayList<>())
                .putStringArrayListExtra("permissionsNeverAskAgain", new ArrayList<>());
        JobResult[] result = new JobResult[1];
        new PermissionGrantedJob(intent, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult jobResult, boolean reschedule) {
                result[0] = jobResult;
            }
        }, JobPriority.HIGH).run();
        assertEquals(JobResult.FINISHED, result[0]);
    }
}
