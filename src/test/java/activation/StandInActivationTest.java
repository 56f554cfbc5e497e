package activation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import app.jobs.Job;
import app.jobs.JobRequest;
import app.jobs.JobType;
import app.jobs.UserAppReviewJob;
import app.jobs.result.JobResult;

import com.brarovia.mdm.v1.dto.TaskResultCode;
import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;
import com.garrobex.ema.service.core.config.ConfigTaskIdEnum;
import com.garrobex.ema.service.persistence.ApplicationFeedbackProfile;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.emalib.util.ApplicationPendingAction;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EULAProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.ema.service.persistence.UserIdentityProfile;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.SecureCharValue;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.ui.policy.DeviceAdminActivationActivity;
import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;

import config.ConfigRetriever;
import com.garrobex.ema.service.JobIntentFactory;
import jobs.JobFactory;
import mdmserver.StandInMdmServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowBuild;

import start.HostDevicePolicyManager;
import start.HostLooper;

/**
 * The main paths against the management server's stand-in, serving a copy of its default folder: the activation that
 * the enrolment screens start, at the bcp address discovery gives (the device trusts the stand-in's CA, enrols over
 * TLS, and activates in the type the folder names, with its profiles retrieved); then, on the activated device, what
 * a test adds to the folder reaches the client through the command poll, the configuration retrieval, the device
 * reports and the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInActivationTest {

    @Rule
    public final TemporaryFolder tenant = new TemporaryFolder();
    private StandInMdmServer server;
    private Bundle activation;
    private final Job.CompletionHandler completion = new Job.CompletionHandler() {
        @Override
        public boolean checkGate(boolean background, int priority) {
            return false;
        }

        @Override
        public void complete(JobResult jobResult, boolean reschedule) {
            result = jobResult;
        }
    };
    private JobResult result;

    @Before
    public void setUp() throws Exception {
        Path from = new File("stubs/mdmserver/tenant").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path each : (Iterable<Path>) files::iterator) {
                Path to = tenant.getRoot().toPath().resolve(from.relativize(each).toString());
                if (!Files.exists(to)) {
                    Files.copy(each, to);
                }
            }
        }
        server = new StandInMdmServer(tenant.getRoot());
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

    /** The activation that the enrolment screens start, with the address discovery gives. */
    private void activate() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("Server", server.getManagementAddress());
        extras.putString("Login", "user@example.com");
        extras.putParcelable("Password", new SecureCharValue("secret1"));
        JobRequest request = new JobRequest(JobType.ACTIVATION_JOB);
        request.putExtra("ExtraData", extras);
        request.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                activation = resultData.containsKey("enrollmentResult") ? resultData : activation;
            }
        });
        new JobFactory(RuntimeEnvironment.getApplication(), ServiceContainer.getInstance()).createIntentJob(
                JobIntentFactory.buildIntent(request, RuntimeEnvironment.getApplication()), completion).run();
    }

    /** Runs the job of the request (its extras as keys and values) as EMAService would; the bundle of its successful answer, else null. */
    private Bundle answer(JobType type, Object... extras) throws Exception {
        Bundle[] answer = new Bundle[1];
        JobRequest request = new JobRequest(type);
        for (int i = 0; i < extras.length; i += 2) {
            request.putExtra((String) extras[i], extras[i + 1]);
        }
        request.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer[0] = resultCode == 0 ? resultData : answer[0];
            }
        });
        new JobFactory(RuntimeEnvironment.getApplication(), ServiceContainer.getInstance()).createIntentJob(
                JobIntentFactory.buildIntent(request, RuntimeEnvironment.getApplication()), completion).run();
        return answer[0];
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        ActivationChecker.getInstance().setContext(null);
        ContainerReset.reset();
    }

    /** Adds a file to the stand-in's folder. */
    private void serve(String name, String content) throws Exception {
        Files.createDirectories(tenant.getRoot().toPath().resolve(name).getParent());
        Files.writeString(tenant.getRoot().toPath().resolve(name), content);
    }

    /** The status of the command that the stand-in received, empty when none. */
    private String status(String id) {
        return server.getRequests().stream().filter(r -> r.startsWith("POST commandStatus {commandId=" + id + "} ")).findFirst().orElse("");
    }

    /** The alarm that schedules the poll of this type, null when none is. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(JobType type) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (type.toString().equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("IntentType"))) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * On a Samsung device activated for MDM_CONTROLS_KNOX the activation asks for the device admin, which the user
     * accepts, then for the Knox licence, which the licence stand-in refuses: the activation stops there.
     */
    @Test
    public void knoxActivationStopsAtTheRefusedLicence() throws Exception {
        Path supplemental = tenant.getRoot().toPath().resolve("supplementalenrolment.xml");
        Files.writeString(supplemental, Files.readString(supplemental).replace("USER_PRIVACY", "MDM_CONTROLS_KNOX"));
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
        activate();
        assertNotNull(activation);
        assertTrue(activation.getBoolean("enrollmentResult"));
        assertTrue(ActivationChecker.getInstance().isActivated());
        DirectBootProfile directBoot = (DirectBootProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA);
        assertEquals("USER_PRIVACY", directBoot.getManagementType());
        assertEquals(server.getManagementAddress(), directBoot.getManagementServerUrls().get(0));
        assertTrue(server.getRequests().toString(), server.getRequests().get(0).startsWith("POST enrol "));
        assertTrue(server.getRequests().toString(), server.getRequests().contains("GET profile {uuid=wifiProfiles}"));
        // the enrolment reports the hardware, then reads the server's enrolment state: its activation time
        int state = server.getRequests().indexOf("GET enrolmentState {serverBuildVersion=1}");
        assertTrue(server.getRequests().toString(), server.getRequests().get(state - 1).startsWith("POST hardwareInfo "));
        assertTrue(((EnrolProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.ENROL_DATA)).getActivationTime() > 0);
        // with the configuration retrieved, the default polls are started
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            sent.add(intent.getStringExtra("IntentType"));
        }
        assertTrue(sent.toString(), sent.contains(JobType.COMMAND_POLL.toString()));
        // the server's capabilities, asked for on this path too, and its catalog's app, filed under its category
        assertTrue(new ServerCapabilitiesChecker(ServiceContainer.getInstance().getDb()).supportsApplicationCategories());
        assertEquals(List.of("Productivity"), ((ApplicationProfile) ServiceContainer.getInstance().getDb()
                .getProfileByName("com.example.fieldnotes", DbEnum.APP)).getCategoriesList());
    }

    /** The command poll runs each command the folder holds, its status reaches the stand-in, and the next poll is set. */
    @Test
    public void pollRunsEachCommandReportsItsResultAndSchedulesTheNextPoll() throws Exception {
        activate();
        String[][] commands = {{"CommandDeviceLock", "lock", ""}, {"CommandLicenceChangeNotification", "licence", ""},
                {"CommandGeneric", "attest", "<name>cmd.generic.execAttest</name>"},
                {"CommandGeneric", "knoxattest", "<name>cmd.generic.execAttest</name><properties>"
                        + "<item><itemId>nonce</itemId><stringValue><value>server-nonce</value></stringValue></item></properties>"},
                {"CommandGeneric", "reboot", "<name>reboot</name>"}};
        for (String[] command : commands) {
            serve("commands/" + command[1] + ".xml", "<command class=\"com.brarovia.mdm.v1.dto." + command[0] + "\" id=\""
                    + command[1] + "\" uri=\"" + command[1] + "\">" + command[2] + "</command>");
        }
        long before = SystemClock.elapsedRealtime();

        new JobFactory(RuntimeEnvironment.getApplication(), ServiceContainer.getInstance())
                .createPollJob(JobType.COMMAND_POLL.toString(), completion).run();

        assertEquals(JobResult.FINISHED, result);
        // A device lock needs the device admin that a USER_PRIVACY activation does not ask for: its failure reaches the server.
        assertTrue(status("lock").contains("Failed to lock the device"));
        assertTrue(status("deletesnapshot").contains("code=\"0\""));
        assertTrue(status("licence").contains("code=\"0\""));
        // The attestation fails without the server's nonce and reports its own error code.
        assertTrue(status("attest").contains("code=\"4028\""));
        // With the nonce, a Knox attestation on a device without Knox is refused and the refusal reaches the server.
        assertTrue(status("knoxattest").contains("code=\"1\"") && status("knoxattest").contains("Failed to retrieve attestation data"));
        // A reboot runs asynchronously: no status yet, the command stays with the server.
        assertEquals("", status("reboot"));
        assertTrue(alarm(JobType.COMMAND_POLL).triggerAtTime > before);
    }

    /** A configuration retrieval fetches each task's profile from the folder and applies it; each task reports its result. */
    @Test
    public void retrievedProfilesAreAppliedAndEachTaskReportsItsResult() throws Exception {
        activate();
        serve("supplementalEnrolment.xml", "<supplementalEnrolmentInfo><attributes>"
                + "<item><itemId>activation</itemId><stringValue><value>ANDROID_MANAGEMENT_WORKSPACE</value></stringValue></item>"
                + "<item><itemId>user.google_id</itemId><stringValue><value>ada@corp.example</value></stringValue></item>"
                + "</attributes></supplementalEnrolmentInfo>");
        serve("userIdentity.xml", "<userIdentity><email><emailAddress type=\"primary\">ada@corp.example</emailAddress>"
                + "</email><firstName>Ada</firstName><tenantId>t-1</tenantId></userIdentity>");
        int asked = server.getRequests().size();

        ConfigRetriever retriever = new ConfigRetriever(false);
        List<TaskResultCode> codes = retriever.retrieve().getSubCodes();

        assertEquals(24, codes.size());
        assertEquals(0, codes.get(0).getCode());
        assertEquals(0, codes.get(1).getCode());
        // The server has no wallpaper profile: its empty answer is applied as the server's "none".
        assertEquals(ConfigTaskIdEnum.CONFIG_WALLPAPER_TASK_ID.getValue(), codes.get(2).getTaskId());
        assertEquals(0, codes.get(2).getCode());
        assertTrue(retriever.isTaskCompleted(ConfigTaskIdEnum.CONFIG_USER_IDENTITY_TASK_ID.getValue()));
        assertTrue(retriever.isTaskCompleted(ConfigTaskIdEnum.CONFIG_WALLPAPER_TASK_ID.getValue()));
        Db db = ServiceContainer.getInstance().getDb();
        UserIdentityProfile identity = db.getProfile(DbEnum.USER_IDENTITY);
        assertEquals("Ada", identity.getFirstName());
        assertEquals("t-1", identity.getTenantId());
        assertArrayEquals(new String[] {"ada@corp.example"}, identity.getEmails());
        List<String> profiles = new ArrayList<>();
        for (String request : server.getRequests().subList(asked, server.getRequests().size())) {
            if (request.startsWith("GET profile {uuid=")) {
                profiles.add(request.substring("GET profile {uuid=".length(), request.length() - 1));
            }
        }
        assertEquals(List.of("supplementalEnrolment", "userIdentity", "wallpaper", "caProfiles",
                "certificateCredentialProfiles", "proxyProfiles", "vpnProfiles", "applications", "complianceRules", "srRestrictions", "maConfig",
                "pimProfiles", "wifiProfiles", "kioskModeProfile", "consentBannerProfiles", "tenantOrganizationInfo",
                "apnProfiles", "certificateUsageProfiles", "bb2faProfiles", "geolocationProfiles", "silentModeProfiles",
                "goodProfiles", "certificates", "misaBex"), profiles);
    }

    /** The device info poll's reports reach the stand-in; without a push registration it asks for commands four minutes later. */
    @Test
    public void acceptedUploadWithoutPushPollsCommandsInFourMinutes() throws Exception {
        activate();
        int sent = server.getRequests().size();
        long before = SystemClock.elapsedRealtime();

        new JobFactory(RuntimeEnvironment.getApplication(), ServiceContainer.getInstance())
                .createPollJob(JobType.DEVICE_INFO_POLL.toString(), completion).run();

        assertTrue(server.getRequests().subList(sent, server.getRequests().size()).stream().anyMatch(r -> r.startsWith("POST deviceStatus ")));
        assertEquals(4 * 60 * 1000L, alarm(JobType.COMMAND_POLL).triggerAtTime - before);
    }

    /** With app feedback allowed by the MA config, the app feedback poll sends the states an app reported and marks them sent. */
    @Test
    public void appFeedbackPollSendsTheStoredFeedbackToTheServer() throws Exception {
        activate();
        Db db = ServiceContainer.getInstance().getDb();
        ServerCapabilitiesProfile capabilities = db.loadProfile(DbEnum.SERVER_CAPABILITIES);
        capabilities.loadConfigItems(Collections.singletonList(
                BDMIUtils.createConfigItem("server.cap.afw.app.config.state.feedback", "true")));
        db.saveProfile(capabilities);
        MaConfigDataProfile maConfig = db.loadProfile(DbEnum.MACONFIG_DATA);
        maConfig.setAppConfigStateFeedbackEnabled("true");
        db.saveProfile(maConfig);
        // The states as FeedbackServiceReceiver hands them to the store job.
        Bundle state = new Bundle();
        state.putString("APP_FEEDBACK_PACKAGE_NAME", "com.example.mail");
        state.putString("APP_STATE_KEY", "sync");
        state.putInt("APP_STATE_SEVERITY", 2);
        state.putLong("APP_STATE_TIMESTAMP", 42L);
        ServiceContainer.getInstance().getAppManager().sendFeedbackBundles(new ArrayList<>(Collections.singletonList(state)), false);

        new JobFactory(RuntimeEnvironment.getApplication(), ServiceContainer.getInstance())
                .createPollJob(JobType.SEND_APP_FEEDBACK_POLL.toString(), completion).run();

        assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("POST items/submit ") && r.contains("com.example.mail")));
        assertEquals(ApplicationFeedbackProfile.SentStatus.SENT,
                ((ApplicationFeedbackProfile) db.findProfile("com.example.mail", DbEnum.APP_FEEDBACK_PROFILE)).getSentStatus());
    }

    /** A mandatory hosted app of the folder's catalog is queued, and the apps poll downloads its APK from the folder's files. */
    @Test
    public void mandatoryHostedAppOfTheCatalogIsDownloadedFromTheServersFiles() throws Exception {
        activate();
        String catalog = Files.readString(tenant.getRoot().toPath().resolve("applications.xml"));
        serve("applications.xml", catalog.replace("</catalog>", "<catalogEntry><applicationVersionId>com.example.mail"
                + "</applicationVersionId><properties><item><itemId>generic.version</itemId><stringValue><value>42</value></stringValue></item>"
                + "</properties><publishingDate>2026-12-01T10:00:00Z</publishingDate><uri>apps/mail.apk"
                + "</uri></catalogEntry></catalog>").replace("<applicationsSettings/>", "<applicationsSettings/><applicationControlPolicies>"
                + "<applicationControlPolicy><filter><applicationId>com.example.mail</applicationId></filter>"
                + "<disposition>MANDATORY</disposition></applicationControlPolicy></applicationControlPolicies>"));
        serve("applicationInfo/com.example.mail.xml", "<applicationInfo><name>Mail</name><size>3</size><version>42</version></applicationInfo>");
        serve("files/mail.apk", "apk");
        new ConfigRetriever(false).retrieve();
        assertNotNull(alarm(JobType.APPS_PROCESS_POLL));

        new JobFactory(RuntimeEnvironment.getApplication(), ServiceContainer.getInstance())
                .createPollJob(JobType.APPS_PROCESS_POLL.toString(), completion).run();

        assertTrue(server.getRequests().toString(), server.getRequests().stream().anyMatch(r -> r.startsWith("GET file ") && r.contains("id=apps/mail.apk")));
        // Without a device owner the user installs the downloaded APK.
        ApplicationProfile mail = (ApplicationProfile) ServiceContainer.getInstance().getDb().getProfileByName("com.example.mail", DbEnum.APP);
        assertEquals("apk", Files.readString(new File(mail.getServerHostedApkFilePath()).toPath()));
        assertEquals(ApplicationPendingAction.PENDING_USER_INTERACTION_INSTALL, mail.getPendingAction());
    }

    /** The user's review of an app, sent from the review form, comes back as the server stored it: the job hands that back. */
    @Test
    public void appReviewSentIsHandedBackAsTheServerStoredIt() throws Exception {
        activate();
        ApplicationReviewDTO review = new ApplicationReviewDTO();
        review.setRating(4);
        review.setTitle("Works offline");
        // the form's body text, which the review carries in userName
        review.setUserName("Syncs fast");

        ApplicationReviewDTO stored = answer(JobType.USER_APP_REVIEW_JOB, "action", UserAppReviewJob.ReviewAction.UPDATE,
                "app_id", "com.example.mail", "app_review", review).getParcelable("app_review");

        assertEquals(4, stored.getRating());
        assertEquals("Works offline", stored.getTitle());
        assertEquals("Syncs fast", stored.getUserName());
    }

    /**
     * The work profile's certificate: the profile's client makes its CSR (PrepareCsrJob) and lets its CSR screen's
     * intent through to the first user's client, which, enrolled with the stand-in and still activating, has it signed
     * (SendCsrForPoJob), and the profile's activation installs the signed chain with the private key kept under the token.
     */
    @Test
    public void profileOwnerCsrIsSignedForTheEnrolledDeviceAndInstalledWithItsKey() throws Exception {
        activate();
        assertTrue(activation.getBoolean("enrollmentResult"));

        // the personal side, whose activation stays in progress while the work profile's goes on
        ServiceContainer.getInstance().getActivationHelper().markActivationInProgress(ServiceContainer.getInstance().getDb());
        String csr = answer(JobType.PREPARE_CSR_JOB, "token", "po-token").getString("csr.request.key");
        // the profile's CSR screen intent, which the first user's client answers, is let through to it
        assertTrue(((HostDevicePolicyManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class)))
                .getCrossProfileIntentFilters(DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT).get(0).hasAction("com.garrobex.START_PERSONAL_CSR_ACTIVITY"));
        String signed = answer(JobType.SEND_CSR_FOR_PO, "csr.request.key", csr).getString("csr.response.key");
        assertTrue(answer(JobType.PREPARE_CSR_JOB, "token", "po-token").getBoolean("csr.already.generated.flag"));

        // the profile's activation, with the personal client's enrolment and the admin extras it handed to provisioning
        Bundle extras = ((DirectBootProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA)).getBundle();
        extras.putBoolean("migrate_database", true);
        extras.putBoolean("shouldSendCsrFromPO", true);
        extras.putString("token", "po-token");
        extras.putString("secure_storage_provider_name", "AndroidKeyStore");
        extras.putString("csr.response.key", signed);
        ServiceContainer.getInstance().getActivationHelper().activate(extras);

        java.security.cert.Certificate[] chain = ServiceContainer.getInstance().getPlatformManager().getCredentialStore().getCertificateChain("po-token");
        assertEquals(server.getCaCertificate(), chain[1]);
        java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
        signature.initSign((java.security.PrivateKey) ServiceContainer.getInstance().getPlatformManager().getCredentialStore().getPrivateKey("po-token"));
        signature.update(new byte[] {1});
        byte[] signedBytes = signature.sign();
        signature.initVerify(chain[0].getPublicKey());
        signature.update(new byte[] {1});
        assertTrue(signature.verify(signedBytes));
    }
}
