package activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import android.os.Bundle;
import android.os.ResultReceiver;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import app.jobs.Job;
import app.jobs.JobRequest;
import app.jobs.JobType;
import app.jobs.result.JobResult;

import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EULAProfile;
import com.garrobex.emalib.util.SecureCharValue;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.ui.policy.DeviceAdminActivationActivity;
import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;

import h00oDor.JobIntentFactory;
import MeldeRex.JobFactory;
import mdmserver.StandInMdmServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowBuild;

import start.HostLooper;

/**
 * The activation that the enrolment screens start, against the management server's stand-in at the bcp address
 * discovery gives: the device trusts the stand-in's CA, enrols over TLS, and activates in the type the server's
 * folder names, with its profiles retrieved.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInActivationTest {

    private StandInMdmServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInMdmServer();
        server.start();
        KeyStore caStore = KeyStore.getInstance("AndroidCAStore");
        caStore.load(null, null);
        caStore.setCertificateEntry("user:standin", server.getCaCertificate());
        ActivationChecker.getInstance().setContext(RuntimeEnvironment.getApplication());
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        // As the EULA screen leaves it before the enrolment screens.
        Db db = ServiceContainer.getInstance().getDb();
        EULAProfile eula = db.loadProfile(DbEnum.EULA);
        eula.setIsAccepted(true);
        db.saveProfile(eula);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        ActivationChecker.getInstance().setContext(null);
        ContainerReset.reset();
    }

    /**
     * On a Samsung device activated for MDM_CONTROLS_KNOX the activation asks for the device admin, which the user
     * accepts, then for the Knox licence, which the licence stand-in refuses: the activation stops there.
     */
    @Test
    public void knoxActivationStopsAtTheRefusedLicence() throws Exception {
        server.stop();
        Path folder = Files.createTempDirectory("knox-tenant");
        for (File file : new File("stubs/mdmserver/tenant").listFiles(File::isFile)) {
            Files.writeString(folder.resolve(file.getName()), Files.readString(file.toPath()).replace("USER_PRIVACY", "MDM_CONTROLS_KNOX"));
        }
        server = new StandInMdmServer(folder.toFile());
        server.start();
        KeyStore caStore = KeyStore.getInstance("AndroidCAStore");
        caStore.load(null, null);
        caStore.setCertificateEntry("user:knox", server.getCaCertificate());
        ShadowBuild.setManufacturer("samsung");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(List.of(ShadowAppTask.newInstance()));
        Thread worker = new Thread(() -> {
            try {
                activate();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        for (int i = 0; i < 6 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            HostLooper.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        }
        assertEquals(DeviceAdminActivationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, ClientDeviceAdminReceiver.class));
        PlatformManager.notifyAdminActivation();
        for (int i = 0; i < 6 && worker.isAlive(); i++) {
            HostLooper.idleUntil(() -> !worker.isAlive());
        }

        Intent licence = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS".equals(i.getAction())).findFirst().get();
        assertEquals("fail", licence.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS"));
        assertFalse(ActivationChecker.getInstance().isActivated());
    }

    @Test
    public void activationAtTheDiscoveredAddressEnrolsActivatesAndRetrievesTheProfiles() throws Exception {
        Bundle[] result = activate();

        assertNotNull(result[0]);
        assertTrue(result[0].getBoolean("enrollmentResult"));
        assertTrue(ActivationChecker.getInstance().isActivated());
        DirectBootProfile directBoot = (DirectBootProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA);
        assertEquals("USER_PRIVACY", directBoot.getManagementType());
        assertEquals(server.getManagementAddress(), directBoot.getManagementServerUrls().get(0));
        assertTrue(server.getRequests().toString(), server.getRequests().get(0).startsWith("POST enrol "));
        assertTrue(server.getRequests().toString(), server.getRequests().contains("GET profile {uuid=wifiProfiles}"));
        // the server's capabilities, asked for on this path too, and its catalog's app, filed under its category
        assertTrue(new ServerCapabilitiesChecker(ServiceContainer.getInstance().getDb()).supportsApplicationCategories());
        assertEquals(List.of("Productivity"), ((ApplicationProfile) ServiceContainer.getInstance().getDb()
                .getProfileByName("com.example.fieldnotes", DbEnum.APP)).getCategoriesList());
    }

    private Bundle[] activate() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("Server", server.getManagementAddress());
        extras.putString("Login", "user@example.com");
        extras.putParcelable("Password", new SecureCharValue("secret1"));
        Bundle[] result = new Bundle[1];
        JobRequest request = new JobRequest(JobType.ACTIVATION_JOB);
        request.putExtra("ExtraData", extras);
        request.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                result[0] = resultData.containsKey("enrollmentResult") ? resultData : result[0];
            }
        });
        new JobFactory(RuntimeEnvironment.getApplication(), ServiceContainer.getInstance()).createIntentJob(
                JobIntentFactory.buildIntent(request, RuntimeEnvironment.getApplication()), new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult jobResult, boolean reschedule) {
                    }
                }).run();
        return result;
    }
}
