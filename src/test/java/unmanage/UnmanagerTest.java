package unmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import app.jobs.Job;
import app.jobs.JobType;
import app.jobs.result.JobResult;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.EMADeviceAdminService;
import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.IEMAService;

import com.garrobex.ema.service.core.utils.UnmanageMessage;
import com.garrobex.ema.service.core.utils.UnmanageReason;
import com.garrobex.ema.service.persistence.BulkProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EULAProfile;
import com.brarovia.mdm.v1.dto.CommunicationProfiles;
import x1.XmlPayloadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import state.ActivationState;

/**
 * Unenrollment as the unmanage jobs run it: the container's Unmanager removes what activation applied and
 * returns the device to the unenrolled state.
 */
@RunWith(RobolectricTestRunner.class)
public class UnmanagerTest {

    private Db db;
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        // As the Application's onCreate does first.
        ActivationChecker.getInstance().setContext(RuntimeEnvironment.getApplication());
        ActivationChecker.getInstance().setActivated(true);
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setToken("0a1b-2c3d");
        directBoot.setManagementType("USER_PRIVACY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfile(DbEnum.SERVER_CAPABILITIES));
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        EULAProfile eula = db.loadProfile(DbEnum.EULA);
        eula.setIsAccepted(true);
        db.saveProfile(eula);
        db.saveProfile(db.getOrCreateProfile("kiosk", DbEnum.KIOSK_MODE));
    }

    @After
    public void resetContainer() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ActivationChecker.getInstance().setContext(null);
        ContainerReset.reset();
    }

    @Test
    public void userUnenrollmentClearsWhatActivationLeftAndEndsNotActivated() {
        // A Wi-Fi network activation applied: the unenrolment removes it from the device.
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        ServiceContainer.getInstance().getWifiProfileManager().applyCommunications(XmlPayloadUtils.fromXml(CommunicationProfiles.class,
                "<communicationProfiles><communication groupId=\"office-wifi\" signature=\"w1\"><items>"
                        + "<item><itemId>generic.ssid</itemId><stringValue><value>Office</value></stringValue></item>"
                        + "<item><itemId>security.x</itemId><stringValue><value>NONE</value></stringValue></item>"
                        + "</items></communication></communicationProfiles>").getCommunication(), null);
        assertEquals(1, wifi.getConfiguredNetworks().size());

        boolean done = ServiceContainer.getInstance().createActivationCoordinator().unmanageDetailed(true, false, false,
                UnmanageReason.DEACTIVATION_BY_USER, new UnmanageMessage("Removed", null, null), null, null);

        assertTrue(done);
        assertFalse(ActivationChecker.getInstance().isActivated());
        Db after = ServiceContainer.getInstance().getDb();
        assertEquals(ActivationState.NOT_ACTIVATED,
                ((DirectBootProfile) after.getProfile(DbEnum.DIRECT_BOOT_DATA)).getActivationStatus());
        assertNull(after.getProfile(DbEnum.KIOSK_MODE));
        assertNull(after.getProfile(DbEnum.EULA));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    /** A device bulk-enrolled through Knox tells Knox enrolment, with its secret, that it is unenrolled. */
    @Test
    public void bulkEnrolledDeviceAnnouncesItsUnenrollment() {
        BulkProfile bulk = db.loadProfile(DbEnum.BULK_DATA);
        bulk.setBulkEnrollment(true);
        bulk.setUMCSecret("umc-secret");
        db.saveProfile(bulk);

        assertTrue(ServiceContainer.getInstance().createActivationCoordinator().unmanageDetailed(true, false, false,
                UnmanageReason.DEACTIVATION_BY_USER, null, null, null));

        Intent unenroll = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> "com.sec.enterprise.knox.intent.action.UNENROLL".equals(sent.getAction())).findFirst().orElse(null);
        assertEquals("umc-secret", unenroll.getStringExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET"));
    }

    /** Unmanage jobs queued with no reason (server command, forced unmanage, setMode without one) run to the end. */
    @Test
    public void unenrollmentWithoutReasonRunsToTheEnd() {
        ServiceContainer.getInstance().getJobScheduler().schedulePollIn(JobType.COMMAND_POLL, 60000);
        boolean done = ServiceContainer.getInstance().createActivationCoordinator().unmanageDetailed(true, false, false,
                null, null, null, null);

        assertTrue(done);
        assertNull(ServiceContainer.getInstance().getDb().getProfile(DbEnum.EULA));
        // The polls the activation scheduled are cancelled.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    /** A work profile's unenrolment takes the short path, which ends not activated and finishes its job itself. */
    @Test
    public void workProfileUnenrollmentFinishesItsJobAndEndsNotActivated() {
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_USER_PRIVACY");
        db.saveProfile(directBoot);
        JobResult[] finished = new JobResult[1];

        assertTrue(ServiceContainer.getInstance().createActivationCoordinator().unmanageDetailed(true, false, false,
                UnmanageReason.DEACTIVATION_BY_USER, null, null, new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult result, boolean reschedule) {
                        finished[0] = result;
                    }
                }));

        assertEquals(JobResult.FINISHED, finished[0]);
        assertFalse(ActivationChecker.getInstance().isActivated());
    }

    /** Full control on Android 10 or lower: the work side asks the personal side to write its activation state back to not activated. */
    @Test
    public void fullControlActivationIsResetOnThePersonalSide() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        ServiceContainer container = ServiceContainer.getInstance();
        container.getPlatformManager().disablePersonalCsrActivity();
        IEMAService personal = IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));
        ReflectionHelpers.setField(container, "serviceConnection", new DeviceAdminServiceBinder(RuntimeEnvironment.getApplication()) {
            @Override
            public synchronized IEMAService getService() {
                return personal;
            }
        });
        Unmanager unmanager = container.createActivationCoordinator();

        Thread reset = new Thread(() -> unmanager.resetActivation("AFW_FULL_CONTROL"));
        reset.start();
        long end = System.currentTimeMillis() + 10000;
        while (reset.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            reset.join(20);
        }

        assertFalse(ActivationChecker.getInstance().isActivated());
        assertEquals(ActivationState.NOT_ACTIVATED,
                ((DirectBootProfile) container.getDb().getProfile(DbEnum.DIRECT_BOOT_DATA)).getActivationStatus());
    }

    /** The unmanage ends by disabling the client's device admin service, as activation and enrolment do with the same class. */
    @Test
    public void unenrollmentDisablesTheDeviceAdminService() {
        ComponentName service = new ComponentName(RuntimeEnvironment.getApplication(), EMADeviceAdminService.class);

        boolean done = ServiceContainer.getInstance().createActivationCoordinator().unmanageDetailed(true, false, false,
                UnmanageReason.DEACTIVATION_BY_USER, null, null, null);

        assertTrue(done);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                RuntimeEnvironment.getApplication().getPackageManager().getComponentEnabledSetting(service));
    }
}
