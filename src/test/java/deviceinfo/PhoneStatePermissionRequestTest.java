package deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.JobPriority;
import app.jobs.JobType;
import app.jobs.PermissionGrantedJob;
import app.jobs.result.JobResult;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.bdmitransport.MDMInterface;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import permissions.PermissionRequester;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import state.ActivationState;

/**
 * After enrolment's profile set-up, the permission requests work: a device status report read without
 * the phone-state permission asks the user on the permissions notification, and the permission
 * result job runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStatePermissionRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The services the Application started itself.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        Db db = ServiceContainer.getInstance().getDb();
        ServiceContainer.getInstance().getActivationHelper().initProfiles(db);
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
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
        // A status report reads the subscription info; the server answers every call with nothing.
        MDMInterface server = (MDMInterface) Proxy.newProxyInstance(MDMInterface.class.getClassLoader(),
                new Class<?>[] {MDMInterface.class}, (proxy, method, args) -> null);
        ServiceContainer.getInstance().getDeviceInfoSender().sendInfoWithInterface(
                Collections.singletonList(DeviceReporter.InfoType.DEVICE_STATUS), true, server);
        assertNotNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(16));
    }

    private static JobResult runPermissionResultJob(ArrayList<String> granted, ArrayList<String> neverAskAgain) {
        Intent intent = new Intent()
                .putStringArrayListExtra("permissionsGranted", granted)
                .putStringArrayListExtra("permissionsNeverAskAgain", neverAskAgain);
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
        return result[0];
    }

    @Test
    public void permissionResultJobFinishes() {
        assertEquals(JobResult.FINISHED, runPermissionResultJob(new ArrayList<>(), new ArrayList<>()));
    }

    /** Once the user grants the phone-state permission, the device information is sent again at once. */
    @Test
    public void grantedPhoneStatePermissionStartsTheDeviceInfoPoll() {
        runPermissionResultJob(new ArrayList<>(List.of(Manifest.permission.READ_PHONE_STATE)), new ArrayList<>());

        Intent poll = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(poll);
        assertEquals(JobType.DEVICE_INFO_POLL.toString(), poll.getStringExtra("IntentType"));
    }

    /** A permission the user refused with "don't ask again" is not asked for any more. */
    @Test
    public void aPermissionRefusedForGoodIsNotAskedAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PermissionRequester requester = ServiceContainer.getInstance().getPermissionRequester();
        requester.requestPermission(Manifest.permission.READ_PHONE_STATE, true);
        assertNotNull(shadowOf(notifications).getNotification(16));
        notifications.cancel(16);

        runPermissionResultJob(new ArrayList<>(), new ArrayList<>(List.of(Manifest.permission.READ_PHONE_STATE)));
        requester.requestPermission(Manifest.permission.READ_PHONE_STATE, true);
        assertNull(shadowOf(notifications).getNotification(16));
    }
}
