package app.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.Manifest;

import com.garrobex.ema.service.core.config.ConfigTaskIdEnum;
import com.garrobex.ema.service.core.utils.UnmanageMessage;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.BillingProfile;
import com.garrobex.ema.service.persistence.BreachProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.garrobex.ema.service.persistence.UserIdentityProfile;
import com.garrobex.ema.service.persistence.VPNCommunication;
import com.garrobex.emalib.util.ApplicationPendingAction;
import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.ItemList;
import android.util.Base64;
import x1.XmlPayloadUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.ContainerReset;
import app.ServiceContainer;
import broadcast.BroadcastRegistrar;
import app.jobs.JobType;
import state.ActivationState;
import logging.ReportLogger;
import app.ActivatedDevice;

/**
 * Commands of the command poll that CommandPollTest leaves out, each checked by its effect on the device or by
 * what the server is told. The management server's command, status and file endpoints are served here on loopback
 * (StandInMdmServer answers only discovery).
 */
@RunWith(RobolectricTestRunner.class)
public class CommandHandlersTest {

    private HttpServer server;
    private final Map<String, String> pending = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every status the server was sent, in order, by command id. */
    private final Map<String, List<String>> statuses = Collections.synchronizedMap(new LinkedHashMap<>());
    private final ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
    private String uploadQuery;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/commands", exchange ->
                send(exchange, "<commandList>" + String.join("", pending.values()) + "</commandList>"));
        server.createContext("/tenant/mdm/commandStatus", exchange -> {
            String id = exchange.getRequestURI().getQuery().substring("commandId=".length());
            statuses.computeIfAbsent(id, k -> new ArrayList<>())
                    .add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            pending.remove(id);
            send(exchange, "");
        });
        server.createContext("/tenant/mdm/file", exchange -> {
            uploadQuery = exchange.getRequestURI().getQuery();
            uploaded.write(exchange.getRequestBody().readAllBytes());
            send(exchange, "");
        });
        server.start();

        Application app = RuntimeEnvironment.getApplication();
        // The client's log directory, as the Application configures it; log snapshots archive it.
        ReportLogger.getInstance().configure(app.getDir("log", Context.MODE_PRIVATE), true, false);
        Db db = ActivatedDevice.servedBy(server);
        // An activated device holds its settings and the server's capabilities from discovery on.
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        db.saveProfile(db.loadProfile(DbEnum.SERVER_CAPABILITIES));
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        ReportLogger.getInstance().configure(null, false, false);
        ContainerReset.reset();
    }

    private void command(String type, String id, String body) {
        pending.put(id, "<command class=\"com.brarovia.mdm.v1.dto." + type + "\" id=\"" + id + "\" uri=\"" + id + "\">"
                + body + "</command>");
    }

    private static void runPoll() {
        ServiceContainer.getInstance().getCommandExecutor().runCommands();
    }

    @Test
    public void lockLocksTheDeviceWipeReportsSuccessThenWipesAndRebootStartsTheRebootNotification() {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        long wipesBefore = shadowOf(dpm).getWipeCalledTimes();
        command("CommandDeviceLock", "lock", "");
        command("CommandDeviceWipe", "wipe", "<sdcard>true</sdcard>");
        command("CommandGeneric", "reboot", "<name>reboot</name>");

        runPoll();

        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        assertTrue(keyguard.isDeviceLocked());
        // The wipe is reported to the server as done before the device is wiped.
        assertTrue(statuses.get("wipe").get(0).contains("code=\"0\""));
        assertEquals(wipesBefore + 1, shadowOf(dpm).getWipeCalledTimes());
        assertFalse(BDMIUtils.isWiping());
        Intent reboot = null;
        for (Intent sent : shadowOf(app).getAllStartedServices()) {
            if (JobType.REBOOT_NOTIFICATION_JOB.toString().equals(sent.getStringExtra("IntentType"))) {
                reboot = sent;
            }
        }
        assertEquals("Reboot IT command comes", reboot.getStringExtra("reboot.reason.key"));
    }

    @Test
    public void logSnapshotIsArchivedSentToTheServerAndDeleted() throws Exception {
        command("CommandCreateLogSnapshot", "create", "<logId>snap</logId>");
        command("CommandSendLogSnapshot", "send", "<logId>snap</logId><offset>0</offset><chunkSize>1048576</chunkSize>");

        runPoll();

        File snapshot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs_download/snap.zip");
        assertTrue(statuses.get("create").get(0).contains("<snapshotSize>" + snapshot.length() + "</snapshotSize>"));
        assertTrue(statuses.get("send").get(0).contains("code=\"0\""));
        // The whole archive went up in one chunk: the client's log files, this poll's lines among them.
        assertEquals(snapshot.length(), uploaded.size());
        assertTrue(uploadQuery.contains("max=" + snapshot.length()));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(uploaded.toByteArray()));
        ZipEntry entry = zip.getNextEntry();
        assertTrue(entry.getName().endsWith(".log"));
        assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("CreateLogSnapshotCommand is started"));

        command("CommandDeleteLogSnapshot", "delete", "<logId>snap</logId>");
        runPoll();
        assertFalse(snapshot.exists());
    }

    @Test
    public void logSnapshotWhoseArchiveCannotBeWrittenIsTheLatestLogUncompressed() throws Exception {
        // The archive's file name is taken (here by a folder), so the zip cannot be opened.
        File downloads = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs_download");
        assertTrue(new File(downloads, "UEMClient.zip").mkdirs());
        command("CommandCreateLogSnapshot", "create", "<logId>snap</logId>");

        runPoll();

        File snapshot = new File(downloads, "snap.zip");
        byte[] content = Files.readAllBytes(snapshot.toPath());
        assertTrue(content.length > 0);
        assertTrue(statuses.get("create").get(0).contains("<snapshotSize>" + content.length + "</snapshotSize>"));
        // The plain text of the log, not a zip archive.
        assertTrue(new String(content, StandardCharsets.UTF_8).contains("CreateLogSnapshotCommand is started"));
    }

    @Test
    public void aChunkTheServerRefusesIsReportedAsAnErrorAndTheSnapshotDeleted() {
        server.removeContext("/tenant/mdm/file");
        server.createContext("/tenant/mdm/file", exchange -> { exchange.sendResponseHeaders(500, -1); exchange.close(); });
        command("CommandCreateLogSnapshot", "create", "<logId>snap</logId>");
        command("CommandSendLogSnapshot", "send", "<logId>snap</logId><offset>0</offset><chunkSize>1048576</chunkSize>");

        runPoll();

        assertTrue(statuses.get("send").get(0), statuses.get("send").get(0).contains("code=\"1\""));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs_download/snap.zip").exists());
    }

    @Test
    public void logSnapshotNamedOutsideTheDownloadFolderIsRefused() {
        command("CommandCreateLogSnapshot", "create", "<logId>../escaped</logId>");

        runPoll();

        assertTrue(statuses.get("create").get(0).contains("Cannot get log id"));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "escaped.zip").exists());
    }

    @Test
    public void verboseAuditLoggingIsKeptForTheDurationTheServerGave() {
        command("CommandGeneric", "verbose", "<name>cmd.generic.enableniapverboselogging</name>"
                + "<properties><item><itemId>time</itemId><stringValue><value>3600</value></stringValue></item></properties>");

        runPoll();

        assertTrue(statuses.get("verbose").get(0).contains("code=\"0\""));
        assertTrue(ServiceContainer.getInstance().getAuditLogManager().isVerboseLoggingActive());
    }

    private static String item(String id, String value) {
        return "<item><itemId>" + id + "</itemId><stringValue><value>" + value + "</value></stringValue></item>";
    }

    private static List<Intent> startedJobs(JobType type) {
        List<Intent> jobs = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (type.toString().equals(sent.getStringExtra("IntentType"))) {
                jobs.add(sent);
            }
        }
        return jobs;
    }

    /** The client is device owner, as in its fully managed modes. */
    private static void becomeDeviceOwner() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
    }

    @Test
    public void unmanageCommandsQueueTheUnmanageJobAndPassOnTheServersText() {
        command("CommandDeviceUnmanage", "unmanage", "");
        command("CommandDeviceLock", "lock", "");
        runPoll();
        // A successful unmanage ends the poll: later commands are not run.
        assertFalse(statuses.containsKey("lock"));
        command("CommandDeviceUnmanageWithText", "withtext", "<properties>" + item("source", "compliance")
                + item("violatedComplianceRule", "Root detection") + item("reason", "Device is rooted") + "</properties>");
        runPoll();

        assertTrue(statuses.get("unmanage").get(0).contains("code=\"0\""));
        assertTrue(statuses.get("withtext").get(0).contains("code=\"0\""));
        List<Intent> jobs = startedJobs(JobType.UNMANAGE_JOB);
        assertEquals(2, jobs.size());
        assertEquals("true", jobs.get(0).getStringExtra("command_received_extra"));
        UnmanageMessage text = jobs.get(1).getParcelableExtra("unmamage_message");
        assertEquals("compliance", text.getTitle());
        assertEquals("Root detection", text.getMessage());
        assertEquals("Device is rooted", text.getDetails());
    }

    @Test
    public void failedReEnrolmentKeepsTheDeviceOnItsServerAndRestartsItsPolls() {
        String destination = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/gone";
        command("CommandReEnrol", "reenrol", "<url>" + destination + "</url><secret>s3cret</secret><userId>ada</userId>");
        command("CommandGeneric", "generic", "<name>cmd.generic.reenrol</name><properties>" + item("url", destination)
                + item("secret", "s3cret") + item("userId", "ada") + "</properties>");

        runPoll();

        assertTrue(statuses.get("reenrol").get(0).contains("code=\"1\""));
        assertTrue(statuses.get("generic").get(0).contains("code=\"1\""));
        DirectBootProfile profile = ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA);
        assertEquals("device-token", profile.getToken());
        assertTrue(profile.getManagementServerUrls().get(0).endsWith("/tenant"));
        assertEquals(ActivationState.ACTIVATED, profile.getActivationStatus());
        assertFalse(startedJobs(JobType.COMMAND_POLL).isEmpty());
    }

    @Test
    public void reEnrolmentEnrolsAtTheDestinationUnderTheDeviceIdTheActivationUses() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        List<String> enrolments = Collections.synchronizedList(new ArrayList<>());
        server.createContext("/dest", exchange -> {
            enrolments.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, "");
        });
        String destination = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/dest";
        command("CommandReEnrol", "reenrol", "<url>" + destination + "</url><secret>s3cret</secret><userId>ada</userId>");
        String deviceUuid = ServiceContainer.getInstance().getDeviceInfoSender().getDeviceUuid();

        runPoll();

        assertTrue(enrolments.get(0).contains(deviceUuid));
    }

    @Test
    public void reEnrolmentKeepsTheTrustClaimTheDestinationEnrolmentReturned() throws Exception {
        String destination = destinationAnsweringEnrolment(200);
        command("CommandReEnrol", "reenrol", "<url>" + destination + "</url><secret>s3cret</secret><userId>ada</userId>"
                + "<certificateClaim>OU=Command</certificateClaim>");

        runPoll();

        assertTrue(statuses.get("reenrol").get(0).contains("code=\"0\""));
        DirectBootProfile profile = ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA);
        assertEquals("dest-token", profile.getToken());
        assertEquals("OU=Destination", profile.getSecurityTrustClaim());
    }

    /** The generic re-enrolment command pins the destination's root and server certificates it carries. */
    @Test
    public void genericReEnrolmentKeepsTheFingerprintsOfTheCertificatesItCarries() throws Exception {
        String destination = destinationAnsweringEnrolment(200);
        command("CommandGeneric", "generic", "<name>cmd.generic.reenrol</name><properties>" + item("url", destination)
                + item("secret", "s3cret") + item("userId", "ada")
                + "<item><itemId>certificateChain</itemId><itemListValue><value><item><itemId>certificate</itemId>"
                + "<itemListsValue><value>" + certificate("rsa_root", "cm9vdA==") + certificate("rsa_server", "c2VydmVy")
                + "</value></itemListsValue></item></value></itemListValue></item></properties>");

        runPoll();

        assertTrue(statuses.get("generic").get(0).contains("code=\"0\""));
        DirectBootProfile profile = ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA);
        assertEquals("dest-token", profile.getToken());
        // SHA-256 of "root" and of "server".
        assertEquals("4813494d137e1631bba301d5acab6e7bb7aa74ce1185d456565ef51d737677b2", profile.getRootFingerprint());
        assertEquals("b3eacd33433b31b5252351032c9b3e7a2e7aa7738d5decdf0dd6c62680853c06", profile.getCertificateFingerprint());
    }

    private static String certificate(String id, String data) {
        return "<items>" + item("certificateId", id) + item("data", data) + item("type", "X509") + "</items>";
    }

    @Test
    public void reEnrolmentTheDestinationRefusesAfterEnrollingRollsBackToTheSourceServer() throws Exception {
        String destination = destinationAnsweringEnrolment(403);
        command("CommandReEnrol", "reenrol", "<url>" + destination + "</url><secret>s3cret</secret><userId>ada</userId>");

        runPoll();

        assertTrue(statuses.get("reenrol").get(0).contains("code=\"1\""));
        DirectBootProfile profile = ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA);
        assertEquals("device-token", profile.getToken());
        assertTrue(profile.getManagementServerUrls().get(0).endsWith("/tenant"));
    }

    /** A destination server at /dest that enrols the device and answers its other requests with the given status. */
    private String destinationAnsweringEnrolment(int otherStatus) throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=Destination Root");
        String root = Base64.encodeToString(new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()))).getEncoded(), Base64.NO_WRAP);
        String destination = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/dest";
        ItemList answer = new ItemList();
        answer.getItem().add(BDMIUtils.createConfigItem("clientCertificateChain", root));
        answer.getItem().add(BDMIUtils.createConfigItem("rootCertificate", root));
        answer.getItem().add(BDMIUtils.createConfigItem("storePassword", "dest-token"));
        answer.getItem().add(BDMIUtils.createConfigItem("provider", destination));
        answer.getItem().add(BDMIUtils.createConfigItem("securityTrustClaim", "OU=Destination"));
        String enrolAnswer = XmlPayloadUtils.toXml(answer);
        server.createContext("/dest", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/enrol") || otherStatus == 200) {
                send(exchange, exchange.getRequestURI().getPath().endsWith("/enrol") ? enrolAnswer : "");
            } else {
                exchange.sendResponseHeaders(otherStatus, -1);
                exchange.close();
            }
        });
        // The client key goes to the DB store (Robolectric has no AndroidKeyStore).
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setSecureStorageProviderName("DB");
        db.saveProfile(directBoot);
        ServiceContainer.getInstance().getCacheStorageFactory().initialize();
        return destination;
    }

    @Test
    public void retrieveConfigAppliesTheServedProfilesAndReportsEachTasksCode() {
        server.createContext("/tenant/mdm/profile", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String served = query.contains("uuid=supplementalEnrolment") ? "<supplementalEnrolmentInfo/>"
                    : query.contains("uuid=userIdentity") ? "<userIdentity><firstName>Ada</firstName><tenantId>t-1</tenantId></userIdentity>"
                    : "";
            byte[] body = served.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        command("CommandRetrieveConfig", "config", "");

        runPoll();

        String status = statuses.get("config").get(0);
        assertTrue(status.contains("<commandRetrieveConfigStatus code=\"1\""));
        assertTrue(status.contains("<code>0</code>"));
        assertTrue(status.contains("<taskId>" + ConfigTaskIdEnum.CONFIG_USER_IDENTITY_TASK_ID.getValue() + "</taskId>"));
        assertEquals("Ada", ((UserIdentityProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.USER_IDENTITY)).getFirstName());
    }

    @Test
    public void retrieveLocationSendsTheCurrentFixToTheServer() throws Exception {
        List<String> reported = Collections.synchronizedList(new ArrayList<>());
        server.createContext("/tenant/mdm/location", exchange -> {
            reported.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, "");
        });
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfile(DbEnum.GEOLOCATION_PROFILE));
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        command("CommandRetrieveGeoLocation", "location", "");

        // The poll waits for the fix on a worker while the main looper delivers it, as on the device.
        Thread poll = new Thread(CommandHandlersTest::runPoll);
        poll.start();
        while (poll.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            poll.join(20);
        }

        assertTrue(statuses.get("location").get(0).contains("code=\"0\""));
        assertTrue(reported.get(0).contains("52.5"));
    }

    private Db installCommandWithSsamOn(String uri) {
        Db db = ServiceContainer.getInstance().getDb();
        MaConfigDataProfile maConfig = db.loadProfile(DbEnum.MACONFIG_DATA);
        maConfig.setSsamEnabled("true");
        maConfig.setSSAMUrl("https://ssam.example.com");
        db.saveProfile(maConfig);
        ApplicationProfile mail = db.getOrCreateProfile("42", DbEnum.APP);
        mail.setUri(uri);
        mail.setPendingAction(ApplicationPendingAction.PENDING_INSTALL);
        db.saveProfile(mail);
        command("CommandAppInstall", "install", "<applicationVersionId>42</applicationVersionId>");

        runPoll();
        return db;
    }

    @Test
    public void installAppRaisesTheHostedAppToPriorityInstallWhenSsamIsOn() {
        Db db = installCommandWithSsamOn("https://apps.example.com/mail.apk");

        assertTrue(statuses.get("install").get(0).contains("code=\"0\""));
        assertEquals(ApplicationPendingAction.PENDING_INSTALL_PRIORITY,
                ((ApplicationProfile) db.findProfile("42", DbEnum.APP)).getPendingAction());
        assertFalse(startedJobs(JobType.APPS_PROCESS_POLL).isEmpty());
    }

    @Test
    public void installAppOfAPlayStoreAppHandsItToPlayWithoutAProcessPoll() {
        becomeDeviceOwner();
        Db db = installCommandWithSsamOn("https://play.google.com/store/apps/details?id=com.example.mail");

        assertTrue(statuses.get("install").get(0).contains("code=\"0\""));
        assertEquals(ApplicationPendingAction.NO_PENDING_ACTION,
                ((ApplicationProfile) db.findProfile("42", DbEnum.APP)).getPendingAction());
        assertTrue(startedJobs(JobType.APPS_PROCESS_POLL).isEmpty());
    }

    @Test
    public void installAppIsRefusedWhileSsamIsOff() {
        command("CommandAppInstall", "install", "<applicationVersionId>42</applicationVersionId>");

        runPoll();

        assertTrue(statuses.get("install").get(0).contains("SSAM is not supported on device"));
        assertTrue(startedJobs(JobType.APPS_PROCESS_POLL).isEmpty());
    }

    @Test
    public void bugReportRequestStartsTheBugReportJobAndStaysRunning() {
        command("CommandGeneric", "bugreport", "<name>cmd.generic.acquirebugreport</name><properties>"
                + item("logId", "b-1") + "</properties>");

        runPoll();

        assertEquals(1, startedJobs(JobType.CREATE_BUG_REPORT_JOB).size());
        // The report is not done yet: no status, the command stays with the server.
        assertNull(statuses.get("bugreport"));
        assertTrue(pending.containsKey("bugreport"));
    }

    @Test
    public void fullControlDeviceOwnerRequestsTheBugReportItself() {
        // Only a profile owner whose personal side is the device owner (Android 10 or lower) hands
        // the request over; a device owner can request the report itself.
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        db.saveProfile(directBoot);
        becomeDeviceOwner();
        command("CommandGeneric", "bugreport", "<name>cmd.generic.acquirebugreport</name><properties>"
                + item("logId", "b-1") + "</properties>");

        runPoll();

        assertEquals(1, startedJobs(JobType.CREATE_BUG_REPORT_JOB).size());
    }

    @Test
    public void workspaceLockNeedsTheKnoxLicenceWhileHardLockAndUnlockActOnTheKnoxWorkspaceOfADeviceOwner() {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        profile.setManagementType("AFW_WORK_SPACE_ONLY");
        profile.setPlatformActivated(true);
        db.saveProfile(profile);
        becomeDeviceOwner();
        // The platform takes its management type at creation: the container is made anew, as after an activation.
        ServiceContainer.reinitialize();
        command("CommandPerimeterLock", "lock", "");
        command("CommandGeneric", "hardlock", "<name>cmd.knoxworkspacedisable</name>");
        command("CommandGeneric", "unlock", "<name>cmd.knoxworkspaceenable</name>");

        runPoll();

        // No Knox licence is held, so the container lock is refused.
        assertTrue(statuses.get("lock").get(0).contains("Failed to lock the container"));
        assertTrue(statuses.get("hardlock").get(0).contains("code=\"0\""));
        assertTrue(statuses.get("unlock").get(0).contains("code=\"0\""));
    }

    @Test
    public void disableTurnsTheWorkspaceOffUntilEnableTurnsItBackOn() {
        becomeDeviceOwner();
        command("CommandPerimeterDisable", "disable", "");
        runPoll();
        assertTrue(statuses.get("disable").get(0).contains("code=\"0\""));
        assertFalse(ServiceContainer.getInstance().getWorkspaceManager().getWorkspaceStateString().isEmpty());
        command("CommandRetrieveConfig", "config", "");
        command("CommandPerimeterPasswordReset", "reset", "");
        runPoll();
        assertTrue(statuses.get("config").get(0).contains("Workspace disabled by system administrator"));
        assertTrue(statuses.get("reset").get(0).contains("Workspace disabled by system administrator"));

        command("CommandPerimeterEnable", "enable", "");
        runPoll();
        assertTrue(statuses.get("enable").get(0).contains("code=\"0\""));
        assertTrue(ServiceContainer.getInstance().getWorkspaceManager().getWorkspaceStateString().isEmpty());
    }

    @Test
    public void splitBillingTurnedOffUnbindsAndForgetsTheBillingProfile() {
        ServiceContainer.getInstance().getDb().saveProfile(new BillingProfile("262011234567890"));
        command("CommandGeneric", "billing", "<name>enablevirtualnumber</name><properties>" + item("enable", "false")
                + item("imsi", "262011234567890") + "</properties>");

        runPoll();

        assertTrue(statuses.get("billing").get(0).contains("code=\"0\""));
        assertTrue(ServiceContainer.getInstance().getDb().getProfiles(DbEnum.BILLING_PROFILE).isEmpty());
    }

    /** A split billing command turning it on for the device's SIM, with these further properties. */
    private Application splitBillingTurnedOnForThisSim(String properties) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("262011234567890");
        command("CommandGeneric", "billing", "<name>enablevirtualnumber</name><properties>" + item("enable", "true")
                + item("imsi", "262011234567890") + properties + item("mcc", "262") + item("mnc", "01") + "</properties>");
        return app;
    }

    @Test
    public void splitBillingTurnedOnForThisSimCreatesTheKnoxBillingProfileAndBindsTheClient() {
        Application app = splitBillingTurnedOnForThisSim(item("secondapn", "work.apn"));

        runPoll();

        assertTrue(statuses.get("billing").get(0).contains("code=\"0\""));
        assertFalse(ServiceContainer.getInstance().getDb().getProfiles(DbEnum.BILLING_PROFILE).isEmpty());
        assertTrue(EnterpriseKnoxManager.getInstance(app).getEnterpriseBillingPolicy().getAvailableProfiles()
                .contains("WorklifeBillingProfile"));
    }

    @Test
    public void splitBillingTurnedOnWithoutTheApnIsRefusedAndNotKept() {
        splitBillingTurnedOnForThisSim("");

        runPoll();

        assertTrue(statuses.get("billing").get(0).contains("code=\"1\""));
        assertTrue(ServiceContainer.getInstance().getDb().getProfiles(DbEnum.BILLING_PROFILE).isEmpty());
    }

    @Test
    public void splitBillingTurnedOnWithAVpnProfileBindsTheVpnToTheBillingProfile() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("262011234567890");
        ServiceContainer.getInstance().getDb().saveProfile(new VPNCommunication("corp-vpn"));
        command("CommandGeneric", "billing", "<name>enablevirtualnumber</name><properties>" + item("enable", "true")
                + item("imsi", "262011234567890") + item("secondapn", "work.apn") + item("mcc", "262")
                + item("mnc", "01") + "</properties>");

        runPoll();

        assertTrue(statuses.get("billing").get(0), statuses.get("billing").get(0).contains("code=\"0\""));
    }

    @Test
    public void deviceInfoCommandSendsTheRequestedReports() {
        List<String> posted = Collections.synchronizedList(new ArrayList<>());
        server.createContext("/tenant/mdm/deviceStatus", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, "");
        });
        command("CommandSendDeviceInfo", "info", "<infoTypes><item>DevStatus</item></infoTypes>");

        runPoll();

        assertTrue(statuses.get("info").get(0).contains("code=\"0\""));
        assertTrue(posted.get(0).contains("device.batterylevel"));
    }

    @Test
    public void deviceInfoTheServerRefusesIsReportedAsAnUploadProblem() {
        server.createContext("/tenant/mdm/deviceStatus", exchange -> { exchange.sendResponseHeaders(500, -1); exchange.close(); });
        command("CommandSendDeviceInfo", "info", "<infoTypes><item>DevStatus</item></infoTypes>");

        runPoll();

        assertTrue(statuses.get("info").get(0), statuses.get("info").get(0).contains("Problem uploading device info"));
    }

    @Test
    public void deviceBreachKeepsTheServersBreachAndTellsTheComplianceScreens() {
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        BroadcastRegistrar.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("ACTION.COMPLIANCE"));
        command("CommandDeviceBreach", "breach", "<items>" + item("metadata.enforcement.compromised", "true")
                + item("enforcement.notification.message", "Device breached") + "</items>");
        app.device2.NotificationHelper.createChannels(RuntimeEnvironment.getApplication().getSystemService(
                android.app.NotificationManager.class), "General", "Low", "High");

        runPoll();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(statuses.get("breach").get(0).contains("code=\"0\""));
        BreachProfile breach = ServiceContainer.getInstance().getDb().getProfileByType(DbEnum.DEVICE_BREACH);
        assertFalse(breach.isCompliant());
        assertTrue(received.contains("ACTION.COMPLIANCE"));
        assertEquals("Device breached", shadowOf(shadowOf(RuntimeEnvironment.getApplication().getSystemService(
                android.app.NotificationManager.class)).getNotification(1).contentIntent).getSavedIntent().getStringExtra("NOTIFICATION_MESSAGE"));
    }

    /** A work space only device owner after its device info poll made the device's reset token. */
    private static DevicePolicyManager deviceOwnerWithItsResetToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        profile.setManagementType("AFW_WORK_SPACE_ONLY");
        profile.setPlatformActivated(true);
        db.saveProfile(profile);
        becomeDeviceOwner();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        shadowOf(dpm).setActiveAdmin(admin);
        // The platform takes its management type at creation: the container is made anew, as after an activation.
        ServiceContainer.reinitialize();
        ServiceContainer.getInstance().getAuthHelper().ensureTokens();
        shadowOf(dpm).activateResetToken(admin);
        return dpm;
    }

    @Test
    public void setPasswordAndLockResetsTheDevicePasswordWithTheServersTokenAndLocks() throws Exception {
        DevicePolicyManager dpm = deviceOwnerWithItsResetToken();
        // The server keeps the token and sends it back.
        String token = Base64.encodeToString(ServiceContainer.getInstance().getAuthHelper().getDeviceToken(),
                Base64.URL_SAFE | Base64.NO_WRAP);
        command("CommandSetPasswordAndLock", "password", "<password>Pa55word!</password><perimeterPasswordInfo><pkdfValue>"
                + token + "</pkdfValue></perimeterPasswordInfo>");

        runPoll();

        assertTrue(statuses.get("password").get(0), statuses.get("password").get(0).contains("code=\"0\""));
        assertEquals("Pa55word!", shadowOf(dpm).getLastSetPassword());
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class).isDeviceLocked());
    }

    @Test
    public void setPasswordAndLockWithoutTheServersTokenUsesTheTokenTheClientStored() throws Exception {
        DevicePolicyManager dpm = deviceOwnerWithItsResetToken();
        // A server that doesn't store tokens: the client keeps the token in its own secure storage.
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfile(DbEnum.ENROL_DATA));
        ServiceContainer.getInstance().getAuthHelper().saveTokensIfStorageUnsupported();
        command("CommandSetPasswordAndLock", "password", "<password>Pa55word!</password>");

        runPoll();

        assertTrue(statuses.get("password").get(0), statuses.get("password").get(0).contains("code=\"0\""));
        assertEquals("Pa55word!", shadowOf(dpm).getLastSetPassword());
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class).isDeviceLocked());
    }

    @Test
    public void resetPasswordOfAKnoxWorkspaceIsDone() {
        // The container password of a Knox workspace is reset through Knox's container policy (no licence is held).
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        profile.setManagementType("KNOX_WORK_SPACE_ONLY");
        profile.setPlatformActivated(true);
        db.saveProfile(profile);
        // The platform takes its management type at creation: the container is made anew, as after an activation.
        ServiceContainer.reinitialize();
        command("CommandPerimeterPasswordReset", "reset", "");

        runPoll();

        assertTrue(statuses.get("reset").get(0), statuses.get("reset").get(0).contains("code=\"0\""));
    }

    @Test
    public void refusedCommandsAreReportedAsErrorsAndUnknownOnesLeftWithTheServer() {
        command("CommandPerimeterPasswordReset", "reset", "");
        command("CommandSendLogSnapshot", "missing", "<logId>none</logId><offset>0</offset><chunkSize>1024</chunkSize>");
        command("CommandGeneric", "unknown", "<name>cmd.generic.nosuchcommand</name>");
        // The server's password token is opened with the Android keystore key: a device without a
        // container cannot apply it.
        command("CommandSetPasswordAndLock", "password", "<password>Pa55word!</password><perimeterPasswordInfo><pkdfValue>AAAA</pkdfValue></perimeterPasswordInfo>");
        command("CommandSetWorkPasswordAndLock", "workpassword", "<password>Pa55word!</password><perimeterPasswordInfo><pkdfValue>AAAA</pkdfValue></perimeterPasswordInfo>");

        runPoll();

        // A device without a Knox container has no container password to reset.
        String reset = statuses.get("reset").get(0);
        assertTrue(reset.contains("code=\"1\""));
        assertTrue(reset.contains("Failed to reset the Enterprise Container password"));
        assertTrue(statuses.get("missing").get(0).contains("Cannot get log file data"));
        assertEquals(0, uploaded.size());
        assertTrue(statuses.get("password").get(0).contains("Password cannot be applied"));
        assertTrue(statuses.get("workpassword").get(0).contains("Failed to set workspace password and lock the workspace"));
        assertNull(statuses.get("unknown"));
        assertTrue(pending.containsKey("unknown"));
    }

    @Test
    public void workPasswordWithoutTheServersTokenWaitsUntilTheUserUnlocks() {
        UserManager users = RuntimeEnvironment.getApplication().getSystemService(UserManager.class);
        shadowOf(users).setUserUnlocked(false);
        command("CommandSetWorkPasswordAndLock", "workpassword", "<password>Pa55word!</password>");

        runPoll();
        // The local token is kept in credential-encrypted storage: no status yet, the command stays with the server.
        assertNull(statuses.get("workpassword"));
        assertTrue(pending.containsKey("workpassword"));

        shadowOf(users).setUserUnlocked(true);
        runPoll();
        assertTrue(statuses.get("workpassword").get(0).contains("code=\"1\""));
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
