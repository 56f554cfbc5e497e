package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.util.ApplicationInstallStatus;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import state.ActivationState;

/**
 * In AFW full control the device info poll passes the mode gate even while the personal side is
 * still enabled, which holds back the other jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPollJobTest {

    private final Job.CompletionHandler handler = new Job.CompletionHandler() {
        @Override
        public boolean checkGate(boolean background, int priority) {
            return false;
        }

        @Override
        public void complete(JobResult result, boolean reschedule) {
        }
    };

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void fullControlDoesNotHoldBackTheDeviceInfoPoll() {
        ServiceContainer container = ServiceContainer.getInstance();
        Db db = container.getDb();
        DisablePersonalSideClientJobTest.activateInFullControl(db);

        Job otherJob = new Job(handler, JobPriority.NORMAL) {
            @Override
            protected void execute() {
            }

            @Override
            protected String getJobName() {
                return "OtherJob";
            }
        };
        assertFalse(otherJob.isModeAllowed());

        DeviceInfoPollJob job = new DeviceInfoPollJob(RuntimeEnvironment.getApplication(), db,
                container.getDeviceInfoSender(), handler, JobPriority.NORMAL);
        assertTrue(job.isModeAllowed());
    }

    /** A management server answering the device info upload with 410 (gone) stops the poll and asks for commands. */
    @Test
    public void goneUploadStopsThePollAndPollsCommands() throws Exception {
        Application app = pollAgainstServerAnswering(410);

        assertEquals(JobType.COMMAND_POLL.toString(), shadowOf(app).getNextStartedService().getStringExtra("IntentType"));
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    /** Any other refusal of the upload (here 500) keeps the poll going: paused downloads resume and it is scheduled again. */
    @Test
    public void refusedUploadKeepsThePollGoing() throws Exception {
        Application app = pollAgainstServerAnswering(500);

        assertEquals(JobType.APPS_RESUMEDOWNLOAD_JOB.toString(), shadowOf(app).getNextStartedService().getStringExtra("IntentType"));
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(JobType.DEVICE_INFO_POLL.toString(), shadowOf(next.operation).getSavedIntent().getStringExtra("IntentType"));
    }

    /** The poll's app report compares the catalog with the device: an app that came, went or took its upgrade gets its package job. */
    @Test
    public void appReportFiresThePackageJobsOfCatalogAppsThatChangedOnTheDevice() throws Exception {
        onTheDevice("com.example.mail", 7);
        onTheDevice("com.example.notes", 43);
        Application app = pollAgainstServerAnswering(200, db -> {
            catalogApp(db, "com.example.mail", ApplicationInstallStatus.NOT_INSTALLED, "7");
            catalogApp(db, "com.example.chat", ApplicationInstallStatus.INSTALLED, "3");
            catalogApp(db, "com.example.notes", ApplicationInstallStatus.INSTALLED_UPGRADE_AVAILABLE, "43");
        });

        List<String> jobs = new ArrayList<>();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getData() != null) {
                jobs.add(started.getStringExtra("IntentType") + " " + started.getDataString());
            }
        }
        assertTrue(jobs.toString(), jobs.contains(JobType.PACKAGE_ADDED_JOB + " package:com.example.mail"));
        assertTrue(jobs.toString(), jobs.contains(JobType.PACKAGE_REMOVED_JOB + " package:com.example.chat"));
        assertTrue(jobs.toString(), jobs.contains(JobType.PACKAGE_REPLACED_JOB + " package:com.example.notes"));
    }

    private static void catalogApp(Db db, String packageName, ApplicationInstallStatus status, String version) {
        ApplicationProfile profile = db.getOrCreateProfile(packageName, DbEnum.APP);
        profile.setStatus(status);
        profile.setVersion(version);
        db.saveProfile(profile);
    }

    private static void onTheDevice(String packageName, int versionCode) {
        PackageInfo installed = new PackageInfo();
        installed.packageName = packageName;
        installed.versionCode = versionCode;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
    }

    private Application pollAgainstServerAnswering(int status) throws Exception {
        return pollAgainstServerAnswering(status, db -> { });
    }

    /** Runs the activated device's device info poll against a management server answering every request with the status. */
    private Application pollAgainstServerAnswering(int status, Consumer<Db> before) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ServiceContainer container = ServiceContainer.getInstance();
        // The Application's own start-up services are not the poll's.
        shadowOf(app).clearStartedServices();
        Db db = container.getDb();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = status == 200 ? new byte[0] : "<error/>".getBytes();
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        profile.setToken("device-token");
        profile.setManagementServerUrls(Collections.singletonList("http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + "/tenant/mdm"));
        db.saveProfile(profile);
        db.saveProfile(db.loadProfile(DbEnum.ENROL_DATA));
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        db.saveProfile(db.loadProfile(DbEnum.SERVER_CAPABILITIES));
        before.accept(db);

        try {
            new DeviceInfoPollJob(app, db, container.getDeviceInfoSender(), handler, JobPriority.NORMAL).run();
        } finally {
            server.stop(0);
        }
        return app;
    }
}
