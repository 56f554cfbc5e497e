package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.SystemClock;

import com.garrobex.ema.service.persistence.ApplicationFeedbackProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.GeoLocationProfile;
import com.garrobex.ema.service.persistence.Geopoint;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.MisaBexProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.emalib.util.BDMIUtils;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import state.ActivationState;

/**
 * Polls of an activated device, run as the scheduler hands them to the job factory: each ends or
 * reschedules itself as its job asks.
 */
@RunWith(RobolectricTestRunner.class)
public class PollJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Db db;
    private DirectBootProfile profile;
    private JobResult result;

    @Before
    public void setUp() {
        ServiceContainer.getInstance().initialize(context, true);
        db = ServiceContainer.getInstance().getDb();
        profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        profile.setToken("device-token");
        db.saveProfile(profile);
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    private PollJob poll(JobType type) throws Exception {
        return new JobFactory(context, ServiceContainer.getInstance())
                .createPollJob(type.toString(), new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult jobResult, boolean reschedule) {
                        result = jobResult;
                    }
                });
    }

    /** A loopback management server that answers every call with 200 and records the paths asked. */
    private HttpServer serve(List<String> asked) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        profile.setManagementServerUrls(Collections.singletonList("http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + "/tenant/mdm"));
        return server;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The location send poll (a core poll after boot) sends the stored location history and runs at the location
     * policy's check-in interval, and ends without one.
     */
    @Test
    public void locationPollRunsAtTheCheckinIntervalAndEndsWithoutALocationPolicy() throws Exception {
        poll(JobType.SEND_GPS_POLL).run();
        assertEquals(JobResult.FINISHED, result);
        assertNull(alarms().getNextScheduledAlarm());

        GeoLocationProfile location = db.getOrCreateProfile("location", DbEnum.GEOLOCATION_PROFILE);
        location.setMinTime(120000L);
        location.setUserAccept(GeoLocationProfile.AcceptState.ACCEPTED);
        location.setHistoryEnabled(true);
        db.saveProfile(location);
        Geopoint point = new Geopoint();
        point.setType("GPS");
        point.setGpsTime(1000L);
        db.addGeopoint(point);
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = serve(asked);
        db.saveProfile(profile);
        try {
            poll(JobType.SEND_GPS_POLL).run();
        } finally {
            server.stop(0);
        }
        assertTrue(asked.toString(), asked.contains("/tenant/mdm/geoPoints"));
        assertTrue(db.getGeopoints(10).isEmpty());
        assertEquals(JobResult.FINISHED, result);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(JobType.SEND_GPS_POLL.toString(), shadowOf(alarm.operation).getSavedIntent().getStringExtra("IntentType"));
        assertEquals(120000L, alarm.triggerAtTime - SystemClock.elapsedRealtime());
    }

    /** A poll that fires once the device token is gone ends without running or being scheduled again. */
    @Test
    public void pollWithoutADeviceTokenEndsWithoutRescheduling() throws Exception {
        profile.setToken(null);
        db.saveProfile(profile);

        poll(JobType.DEVICE_INFO_POLL).run();

        assertNull(alarms().getNextScheduledAlarm());
    }

    /** The cert store state poll (scheduled by UserPresentJob) ends once the store is ready, whichever provider holds it. */
    @Test
    public void certStorePollEndsOnceTheStoreIsReadyWithATimaStore() throws Exception {
        profile.setSecureStorageProviderName("TimaKeyStore");
        db.saveProfile(profile);

        poll(JobType.CERT_STORE_STATE_POLL).run();

        assertEquals(JobResult.FINISHED, result);
        assertNull(alarms().getNextScheduledAlarm());
    }

    /** The FCM registration poll keeps polling while no sender id is stored, as the registrar's refusal asks. */
    @Test
    public void fcmPollWithoutSenderIdKeepsPolling() throws Exception {
        db.saveProfile(db.loadProfile(DbEnum.ENROL_DATA));

        assertTrue(poll(JobType.FCM_REGISTER_POLL).shouldContinue());
    }

    /** A work profile's activation stores no permissions profile: its device info poll still uploads the device info. */
    @Test
    public void workProfileDeviceInfoPollUploadsWithoutAPermissionsProfile() throws Exception {
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = serve(asked);
        profile.setManagementType("AFW_USER_PRIVACY");
        db.saveProfile(profile);
        // The other profiles the work profile's activation job stores.
        db.saveProfile(db.loadProfile(DbEnum.ENROL_DATA));
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        db.saveProfile(db.loadProfile(DbEnum.SERVER_CAPABILITIES));

        try {
            poll(JobType.DEVICE_INFO_POLL).run();
        } finally {
            server.stop(0);
        }

        assertTrue(asked.toString(), asked.contains("/tenant/mdm/deviceStatus"));
    }

    /** On a device owner the restrictions-changed poll tells each catalog app that listens that its restrictions changed. */
    @Test
    public void restrictionsChangedPollTellsTheCatalogAppsThatListen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        ServerCapabilitiesProfile capabilities = db.loadProfile(DbEnum.SERVER_CAPABILITIES);
        capabilities.loadConfigItems(Collections.singletonList(
                BDMIUtils.createConfigItem("server.cap.afw.app.config.state.feedback", "true")));
        db.saveProfile(capabilities);
        db.saveProfile(db.getOrCreateProfile("com.example.mail", DbEnum.APP));
        Intent changed = new Intent("com.android.vending.APPLICATION_RESTRICTIONS_CHANGED");
        for (String packageName : new String[] {"com.example.mail", "com.example.other"}) {
            ResolveInfo receiver = new ResolveInfo();
            receiver.activityInfo = new ActivityInfo();
            receiver.activityInfo.packageName = packageName;
            receiver.activityInfo.name = packageName + ".RestrictionsReceiver";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(changed, receiver);
        }

        assertTrue(poll(JobType.SEND_APP_RESTRICTIONS_CHANGED_POLL).shouldContinue());

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.stream().filter(i -> changed.getAction().equals(i.getAction())).count());
        assertEquals("com.example.mail.RestrictionsReceiver", sent.stream()
                .filter(i -> changed.getAction().equals(i.getAction())).findFirst().get().getComponent().getClassName());
    }

    /** Before any MA config is stored (a work profile's activation stores none), the app feedback polls read its defaults. */
    @Test
    public void appFeedbackPollsWithoutMaConfigReadTheDefaults() throws Exception {
        ServerCapabilitiesProfile capabilities = db.loadProfile(DbEnum.SERVER_CAPABILITIES);
        capabilities.loadConfigItems(Collections.singletonList(
                BDMIUtils.createConfigItem("server.cap.afw.app.config.state.feedback", "true")));
        db.saveProfile(capabilities);

        assertFalse(poll(JobType.SEND_APP_FEEDBACK_POLL).shouldContinue());
        assertTrue(poll(JobType.SEND_APP_RESTRICTIONS_CHANGED_POLL).shouldContinue());
    }

    /** The daily clean-up poll drops the log snapshots a bug report left in the download folder and keeps polling. */
    @Test
    public void cleanUpPollDropsTheLogSnapshots() throws Exception {
        File folder = new File(context.getFilesDir(), "logs_download");
        assertTrue(folder.mkdir());
        Files.write(new File(folder, "report-1.zip").toPath(), new byte[]{1, 2});
        Files.write(new File(folder, "report-2.zip").toPath(), new byte[]{3});

        assertTrue(poll(JobType.CLEAN_UP_POLL).shouldContinue());

        assertFalse(folder.exists());
    }

    /**
     * The hourly audit dump poll of a Samsung device puts the audit log's severity back to the IT policy's once a
     * verbose logging command has run out.
     */
    @Test
    public void auditDumpPollEndsAnExpiredVerboseLoggingAtThePolicySeverity() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        MisaBexProfile policy = db.getOrCreateProfile("MISABEX", DbEnum.IT_POLICY);
        Map<String, String> policies = new HashMap<>();
        policies.put("set.audit.log.enable", "true");
        policies.put("set.audit.log.severity", "2");
        policy.setPolicies(policies);
        db.saveProfile(policy);
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        assertTrue(ServiceContainer.getInstance().getAuditLogManager().enableVerboseLogging(60));
        MiscDataProfile misc = db.getProfile(DbEnum.MISC_DATA);
        misc.setEnableVerboseLoggingReceivedTime(System.currentTimeMillis() / 1000 - 120);
        db.saveProfile(misc);

        assertTrue(poll(JobType.AUDIT_LOG_RETRIEVE_POLL).shouldContinue());

        assertEquals(2, EnterpriseKnoxManager.getInstance(context).getAuditLogPolicy().getAuditLogRules().getSeverityRule());
        assertNull(((MiscDataProfile) db.getProfile(DbEnum.MISC_DATA)).getEnableVerboseLoggingReceivedTime());
    }
}
