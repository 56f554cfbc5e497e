package enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Base64;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.JobRequest;
import app.jobs.JobType;
import com.garrobex.ema.service.core.enrollment.Enrollment;
import app.jobs.result.JobResult;
import com.garrobex.ema.service.JobIntentFactory;
import jobs.JobFactory;
import app.device2.ActivationChecker;
import provisioning.ProvisioningHelper;

import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.BulkProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.EULAProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.ui.good.ThirdPartyAppAuthorizationActivity;
import com.garrobex.ema.ui.task_manager.ReturnData;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.CryptoUtils;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.KeyStoreUtils;
import com.garrobex.emalib.util.SecureCharValue;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.net.InetAddress;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import app.config.KnoxLicenseException;

import core.EnrollmentException;

import account.AccountException;

import state.ActivationState;
import x1.XmlPayloadUtils;

/**
 * The enrollment step after the device has its server identity, EnrollmentManager.runEnrollment, on the paths that the
 * management server's stand-in does not take (activation.StandInActivationTest runs the main one): a loopback HTTP
 * server here answers as each test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The server's answers to other operations, by operation; empty when none is set. */
    private final Map<String, String> answers = new HashMap<>();
    /** Headers the server adds to every answer; empty when none is set. */
    private final Map<String, String> answerHeaders = new HashMap<>();
    private HttpServer server;
    private Db db;

    @Before
    public void setUp() throws Exception {
        ItemList properties = new ItemList();
        properties.getItem().add(BDMIUtils.createConfigItem("device.activation.timestamp", "2026-12-01T10:00:00Z"));
        String state = "<enrolmentState>" + XmlPayloadUtils.toXml(properties).replaceFirst("^<\\?xml[^>]*>", "")
                .replaceFirst("<itemList", "<properties").replaceFirst("</itemList>\\s*$", "</properties>") + "</enrolmentState>";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/", exchange -> {
            String operation = exchange.getRequestURI().getPath().substring("/tenant/mdm/".length());
            requests.add(operation);
            byte[] body = answers.getOrDefault(operation, operation.equals("enrolmentState") ? state : "").getBytes(StandardCharsets.UTF_8);
            int status = operation.equals("profile") ? 404 : 200;
            answerHeaders.forEach(exchange.getResponseHeaders()::add);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();

        ActivationChecker.getInstance().setContext(context);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ServiceContainer.getInstance().initialize(context, true);
        db = ServiceContainer.getInstance().getDb();
        // What the enroll exchange has stored: the server address, the token and the management type.
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setToken("0a1b-2c3d");
        directBoot.setManagementType("USER_PRIVACY");
        directBoot.setManagementServerUrls(Collections.singletonList("http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/tenant/mdm"));
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfile(DbEnum.ENROL_DATA));
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        db.saveProfile(db.loadProfile(DbEnum.SERVER_CAPABILITIES));
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        ActivationChecker.getInstance().setContext(null);
        ContainerReset.reset();
    }

    /** An enrolment state the server cannot give ends the enrollment unactivated, with the scheduled polls cancelled. */
    @Test
    public void unreadableEnrolmentStateEndsTheEnrollmentUnactivatedWithThePollsCancelled() throws Exception {
        answers.put("enrolmentState", "");
        ServiceContainer.getInstance().getJobScheduler().schedulePollIn(JobType.COMMAND_POLL, 60000);

        ReturnData result = ServiceContainer.getInstance().createEnrollmentExecutor().runEnrollment(false);

        assertFalse(result.getSuccess());
        assertEquals(ErrorCode.ERROR_SERVER_INVALID_DATA.getValue(), result.getCode());
        assertFalse(ActivationChecker.getInstance().isActivated());
        assertTrue(shadowOf((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    /** A server-direct-only (NIAP) enrollment whose required profiles cannot be retrieved is undone and reported. */
    @Test
    public void directOnlyEnrollmentWithoutItsRequiredProfilesIsUndone() throws Exception {
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setBdmiDirectOnly("true");
        db.saveProfile(directBoot);

        ReturnData result = ServiceContainer.getInstance().createEnrollmentExecutor().runEnrollment(false);

        assertFalse(result.getSuccess());
        assertEquals(ErrorCode.ERROR_APPLYING_CONFIG.getValue(), result.getCode());
        assertFalse(ActivationChecker.getInstance().isActivated());
    }

    /**
     * The first activation phase as InitialPhaseActivationJob calls it, on what discovery stored. The loopback server
     * answers the enrol exchange with no body, so secure() ends in its failure path; by then it has created the
     * single-instance profiles (MA config) and marked the activation in progress without losing stored values.
     */
    @Test
    public void securePhaseCreatesTheSingleInstanceProfilesAndKeepsTheStoredData() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("SERIAL_NUMBER_EXTRA", "R58M12345");
        extras.putString("Server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/tenant");
        extras.putString("Login", "user@example.com");

        EnrollmentException failure = assertThrows(EnrollmentException.class,
                () -> ServiceContainer.getInstance().createEnrollmentExecutor().secure(null, extras));

        assertNotNull(db.findProfile(DbEnum.MACONFIG_DATA));
        DirectBootProfile directBoot = (DirectBootProfile) db.findProfile(DbEnum.DIRECT_BOOT_DATA);
        assertEquals(ActivationState.ACTIVATION_IN_PROGRESS, directBoot.getActivationStatus());
        assertEquals("0a1b-2c3d", directBoot.getToken());
        assertEquals("R58M12345", directBoot.getDeviceSerialNumber());
        // The client version is saved by enroll(), not by this phase.
        assertNull(((MiscDataProfile) db.findProfile(DbEnum.MISC_DATA)).getClientVersion());
        assertEquals(ErrorCode.ERROR_SERVER_INVALID_DATA, failure.errorCode);
        assertEquals("enrol", requests.get(0));
    }

    /**
     * The first phase as the provisioning mode route's pending screen starts it: it holds the activation mark only
     * while it runs, so the device owner's client that the provisioning then starts in this process is not taken for
     * an activation still running, and goes on with its enrolment.
     */
    @Test
    public void initialPhaseReleasesTheActivationMarkItTook() throws Exception {
        runJob(JobType.INITIAL_PHASE_ACTIVATION_JOB, serverAndLogin(), new ResultReceiver(null));

        assertFalse(Enrollment.isActivationInProcess());
    }

    /** The activation job as the enrolment screens start it, on a device without a network. */
    @Test
    public void activationWithoutANetworkIsRefusedAsDisconnected() throws Exception {
        shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        int[] answer = {Integer.MIN_VALUE};
        runActivationJob(new Bundle(), new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer[0] = resultCode;
            }
        });

        assertEquals(ErrorCode.ERROR_NETWORK_DISCONNECTED.getValue(), answer[0]);
    }

    /** The first activation phase is refused offline before the enrol exchange (only its best-effort failure report may go out). */
    @Test
    public void securePhaseOfflineIsRefusedAsNetworkDisconnected() {
        shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);

        EnrollmentException failure = assertThrows(EnrollmentException.class,
                () -> ServiceContainer.getInstance().createEnrollmentExecutor().secure(null, serverAndLogin()));

        assertEquals(ErrorCode.ERROR_NETWORK_DISCONNECTED, failure.errorCode);
        assertFalse(requests.toString(), requests.contains("enrol"));
    }

    /** The provisioning's initial phase on a fresh install: secure() stores the serial number before any direct boot data is stored. */
    @Test
    public void securePhaseWithoutDirectBootDataGoesOnToSecureTheConnection() throws Exception {
        db.clearProfiles(DbEnum.ENROL_DATA);
        db.clearProfiles(DbEnum.DIRECT_BOOT_DATA);
        Bundle extras = serverAndLogin();
        List<String> progress = new ArrayList<>();

        assertThrows(Exception.class, () -> ServiceContainer.getInstance().createEnrollmentExecutor().secure(
                new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        progress.add(resultData.getString("ProgressDescription"));
                    }
                }, extras));

        assertTrue(progress.toString(), progress.contains(context.getString(R.string.activation_stage_securing)));
    }

    /** A zero-touch start on a fresh install keeps the zero-touch data and sends the enrol request. */
    @Test
    public void zeroTouchActivationOnAFreshInstallSendsTheEnrolRequest() throws Exception {
        db.clearProfiles(DbEnum.ENROL_DATA);
        db.clearProfiles(DbEnum.DIRECT_BOOT_DATA);
        Bundle extras = serverAndLogin();
        extras.putString("URL", extras.getString("Server"));
        extras.putString("stc", "stc-1");
        extras.putString("CACFPrint", "ab:cd");
        runActivationJob(extras);

        assertTrue(((BulkProfile) db.getProfile(DbEnum.BULK_DATA)).isZeroTouchEnrollment());
        assertTrue(requests.toString(), requests.contains("enrol"));
    }

    /**
     * The server and QR code screens' activation on a fresh install (no discovery, no server capabilities stored): once the
     * connection is secured, the device status it sends reads them, and the activation goes on to activate the device.
     */
    @Test
    @Config(shadows = PermissionCheckingWallpaperManager.class)
    public void activationJobOnAFreshInstallSendsTheDeviceInfoAndGoesOnToActivate() throws Exception {
        db.clearProfiles(DbEnum.ENROL_DATA);
        db.clearProfiles(DbEnum.DIRECT_BOOT_DATA);
        db.clearProfiles(DbEnum.SERVER_CAPABILITIES);
        // The client key goes to the DB store (Robolectric has no AndroidKeyStore).
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setSecureStorageProviderName("DB");
        db.saveProfile(directBoot);
        ServiceContainer.getInstance().getCacheStorageFactory().initialize();
        answers.put("enrol", enrolAnswer());
        answers.put("supplementalenrolment", "<supplementalEnrolmentInfo/>");
        List<String> progress = runActivationJob(serverAndLogin());

        assertTrue(requests.toString(), requests.contains("deviceStatus"));
        assertTrue(progress.toString(), progress.contains(context.getString(R.string.activation_stage_activating)));
    }

    /**
     * A synchronous AFW launch with no Google account data ends in the no-accounts notice. The activation job runs it
     * on a job thread, which has no looper, so the notice must not need one.
     */
    @Test
    public void noAccountsNoticeFromAJobThreadIsShown() throws Exception {
        DirectBootProfile directBoot = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        db.saveProfile(directBoot);
        Throwable[] failure = new Throwable[1];
        Thread jobThread = new Thread(() -> {
            try {
                ServiceContainer.getInstance().createEnrollmentExecutor().configureEnrollmentAccounts(false, true);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        jobThread.start();
        jobThread.join();

        assertNull(String.valueOf(failure[0]), failure[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.afw_no_accounts), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A work profile's activation with a managed Google account: no MA config is stored there yet, and the account
     * setup goes on to the working environment check (which refuses on a device without the Play Store).
     */
    @Test
    public void workProfileAccountSetupWithoutMaConfigGoesOnToTheAccountSetup() throws Exception {
        DirectBootProfile directBoot = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_USER_PRIVACY");
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);
        EnrolProfile enrol = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
        enrol.setUserGoogleId("ada@corp.example");
        db.saveProfile(enrol);
        // As the activation job's profile step leaves it: the platform activated in that mode.
        ServiceContainer.reinitialize();
        shadowOf(context.getPackageManager()).removePackage("com.android.vending");

        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                ServiceContainer.getInstance().createEnrollmentExecutor().configureEnrollmentAccounts(true, false);
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        worker.start();
        // The working environment check answers on the main looper.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(20);
        }

        assertTrue(String.valueOf(thrown.get()), thrown.get() instanceof AccountException);
    }

    /** Knox's licence manager as the stand-in has it (it refuses every licence); notes the key it is offered. */
    @Implements(KnoxEnterpriseLicenseManager.class)
    public static class KeyNotingLicenceManager {
        static final List<String> offeredKeys = Collections.synchronizedList(new ArrayList<>());

        @RealObject
        private KnoxEnterpriseLicenseManager real;

        @Implementation
        protected void activateLicense(String licenseKey) {
            offeredKeys.add(licenseKey);
            reflector(LicenceManagerReflector.class, real).activateLicense(licenseKey);
        }
    }

    @ForType(KnoxEnterpriseLicenseManager.class)
    interface LicenceManagerReflector {
        @Direct
        void activateLicense(String licenseKey);
    }

    /**
     * The platform lets an app clear the wallpaper only with SET_WALLPAPER, a normal permission granted at install when
     * the manifest requests it; Robolectric does not check it, so this shadow checks as the platform does.
     */
    @Implements(WallpaperManager.class)
    public static class PermissionCheckingWallpaperManager {
        @Implementation
        protected void clear() throws Exception {
            if (!Arrays.asList(RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                    .contains(Manifest.permission.SET_WALLPAPER)) {
                throw new SecurityException("Access denial: requires " + Manifest.permission.SET_WALLPAPER);
            }
        }
    }

    /** The device info refresh of every activation clears the wallpaper first, then sends the device info. */
    @Test
    @Config(shadows = PermissionCheckingWallpaperManager.class)
    public void activationsDeviceInfoRefreshClearsTheWallpaperAndSendsTheDeviceInfo() throws Exception {
        new EnrollmentHelper().refreshDeviceInfo(ServiceContainer.getInstance(), db);

        assertTrue(requests.toString(), requests.contains("hardwareInfo"));
    }

    /**
     * The Knox licence step of an Android Enterprise activation with the "all" licence type: Knox is offered the
     * premium licence key of the built-in entry (not its key id), and refuses it.
     */
    @Test
    @Config(shadows = KeyNotingLicenceManager.class)
    public void knoxLicenceStepOffersTheLicenceKeyToKnox() throws Exception {
        // Knox is there only on a Samsung device.
        ShadowBuild.setManufacturer("samsung");
        DirectBootProfile directBoot = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setKnoxLicenseType(KnoxLicenseKeyType.all);
        db.saveProfile(directBoot);
        KeyNotingLicenceManager.offeredKeys.clear();
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                ServiceContainer.getInstance().createEnrollmentExecutor().applyKnoxLicenseKey(false);
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        worker.start();
        // The step waits for Knox's licence broadcast, which the main looper delivers.
        while (worker.isAlive()) {
            if (worker.getState() == Thread.State.TIMED_WAITING) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            worker.join(20);
        }

        assertTrue(String.valueOf(thrown.get()), thrown.get() instanceof KnoxLicenseException);
        assertEquals(ErrorCode.ERROR_KNOX_LICENSE_ACTIVATION_FAILURE_KNOX, ((KnoxLicenseException) thrown.get()).errorCode);
        assertEquals(Collections.singletonList("<KNOX_PREMIUM_LICENSE_KEY>"), KeyNotingLicenceManager.offeredKeys);
    }

    /**
     * The work profile's activation after the platform created it: the client there has stored nothing yet, and the
     * extras are the admin extras the personal side handed to the provisioning (its profile bundles, the management
     * type, the migrate flag). The job takes the profiles over from them and goes on to activate there: a full
     * control work profile's client does not run its device owner's second phase, which creates the profile.
     */
    @Test
    public void workProfileActivationTakesOverThePersonalSidesProfiles() throws Exception {
        // The personal side's stored data, as its provisioning step bundles it.
        DirectBootProfile personal = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        personal.setToken("0a1b-2c3d");
        personal.setManagementType("AFW_FULL_CONTROL");
        personal.setManagementServerUrls(Collections.singletonList("http://127.0.0.1:9/tenant/mdm"));
        db.saveProfile(personal);
        db.saveProfile(db.loadProfile(DbEnum.ENROL_DATA));
        db.saveProfile(db.loadProfile(DbEnum.EULA));
        Bundle extras = new ProvisioningHelper().buildProfileBundle(db);
        extras.putBoolean("migrate_database", true);
        extras.putBoolean("account_migrated", false);
        extras.putString("management_type", "AFW_FULL_CONTROL");
        // The client's stores, sealed with the token as the personal side's provisioning seals them.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        String sealed = CryptoUtils.encryptString("0a1b-2c3d", new KeyStoreUtils().storeToBytes(store, KeyStoreUtils.emptyPassword));
        extras.putString("client.keystore", sealed);
        extras.putString("client.truststore", sealed);
        // The work profile's own client: a fresh install that owns the profile.
        for (DbEnum type : new DbEnum[]{DbEnum.DIRECT_BOOT_DATA, DbEnum.ENROL_DATA, DbEnum.EULA, DbEnum.MISC_DATA}) {
            db.clearProfiles(type);
        }
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setProfileOwner(new ComponentName(context,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE)).setManagedProfile(true);
        List<String> progress = runActivationJob(extras);

        assertTrue(progress.toString(), progress.contains(context.getString(R.string.activation_stage_activated)));
    }

    /**
     * The device owner's (work space only) activation after the platform provisioned it, with a server that signs its
     * payloads (the signing header on its answers, both signing capabilities): the job takes the client's stores from
     * the admin extras, fetches the server's code-signing chain, checks it against the root among them and keeps it,
     * with signing marked active.
     */
    @Test
    public void workSpaceActivationKeepsTheServersCodeSigningChainCheckedAgainstTheShippedRoot() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rootKeys = generator.generateKeyPair();
        X509Certificate root = certificate("CN=Tenant Root", rootKeys.getPublic(), rootKeys, Extension.basicConstraints, new BasicConstraints(true));
        X509Certificate signer = certificate("CN=Payload Signer", generator.generateKeyPair().getPublic(), rootKeys,
                Extension.extendedKeyUsage, new org.bouncycastle.asn1.x509.ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning));
        String chain = Base64.encodeToString(org.bouncycastle.util.Arrays.concatenate(signer.getEncoded(), root.getEncoded()), Base64.NO_WRAP);
        answerHeaders.put("X-BDMI-Signing", "true");
        ItemList capabilities = new ItemList();
        capabilities.getItem().add(BDMIUtils.createConfigItem("server.cap.bdmi.signing", "true"));
        capabilities.getItem().add(BDMIUtils.createConfigItem("server.cap.bdmi.signing.all.devices", "true"));
        answers.put("items", XmlPayloadUtils.toXml(capabilities));
        com.brarovia.mdm.v1.dto.Certificate certificate = new com.brarovia.mdm.v1.dto.Certificate();
        certificate.setData(chain);
        answers.put("certificate", XmlPayloadUtils.toXml(certificate));
        answers.put("MISABEX", "<misaBex><properties/></misaBex>");
        // The device owner's client of a work-space-only activation, its key store in the DB (Robolectric has no AndroidKeyStore).
        DirectBootProfile directBoot = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setSecureStorageProviderName("DB");
        db.saveProfile(directBoot);
        ServiceContainer.getInstance().getCacheStorageFactory().initialize();
        db.saveProfile(db.loadProfile(DbEnum.EULA));
        // The admin extras as the activation screen hands them on: not migrated, with the client's stores (its root
        // among them) sealed with the token.
        Bundle extras = new ProvisioningHelper().buildProfileBundle(db);
        extras.putBoolean("migrate_database", false);
        extras.putString("management_type", "AFW_WORK_SPACE_ONLY");
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setCertificateEntry("root", root);
        String sealed = CryptoUtils.encryptString("0a1b-2c3d", new KeyStoreUtils().storeToBytes(store, KeyStoreUtils.emptyPassword));
        extras.putString("client.keystore", sealed);
        extras.putString("client.truststore", sealed);
        ComponentName admin = new ComponentName(context, "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(admin);
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        runActivationJob(extras);

        directBoot = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        assertEquals(chain, directBoot.getDecryptionCertificateData());
        assertTrue(directBoot.isBDMISigningActive());
        assertEquals(root, ServiceContainer.getInstance().getPlatformManager().getCredentialStore().getCertificate("root"));
    }

    /**
     * Another Dynamics app asks the client for its activation credentials through the app authorization screen, which
     * it starts by component: closed before, it is open to other apps once an Android Management activation is done.
     */
    @Test
    public void androidManagementActivationOpensTheAppAuthorizationScreenToOtherApps() throws Exception {
        Intent authorize = new Intent().setComponent(new ComponentName(context, ThirdPartyAppAuthorizationActivity.class));
        assertNull(context.getPackageManager().resolveActivity(authorize, 0));
        // The IT policy the activation then fetches.
        answers.put("MISABEX", "<misaBex><properties/></misaBex>");

        ServiceContainer.getInstance().createEnrollmentExecutor().postActivationActions("ANDROID_MANAGEMENT", null);

        ResolveInfo screen = context.getPackageManager().resolveActivity(authorize, 0);
        assertNotNull(screen);
        assertTrue(screen.activityInfo.exported);
    }

    /**
     * The location service built before the activation (with the personal phase's permission checker) is dropped, so
     * the activated owner's one grants itself the location permissions.
     */
    @Test
    public void activationRebuildsTheLocationService() throws Exception {
        geolocation.LocationService before = ServiceContainer.getInstance().getLocationTracker();
        answers.put("MISABEX", "<misaBex><properties/></misaBex>");

        ServiceContainer.getInstance().createEnrollmentExecutor().postActivationActions("ANDROID_MANAGEMENT", null);

        assertNotSame(before, ServiceContainer.getInstance().getLocationTracker());
    }


    /**
     * The server and QR code screens' activation on a fresh install, through to its end: the server enrols the device
     * (its client key kept where it is), names the management type in the supplemental enrolment, and the job activates
     * the platform in that type, moves the key store provider on and retrieves the configuration.
     */
    @Test
    @Config(shadows = PermissionCheckingWallpaperManager.class)
    public void activationJobOnAFreshInstallActivatesTheDeviceInTheTypeTheServerNames() throws Exception {
        db.clearProfiles(DbEnum.ENROL_DATA);
        db.clearProfiles(DbEnum.DIRECT_BOOT_DATA);
        db.clearProfiles(DbEnum.SERVER_CAPABILITIES);
        // As the EULA screen leaves it before the enrolment screens.
        EULAProfile eula = db.loadProfile(DbEnum.EULA);
        eula.setIsAccepted(true);
        db.saveProfile(eula);
        answers.put("enrol", enrolAnswer("trusted", "true"));
        answers.put("supplementalenrolment", "<supplementalEnrolmentInfo><attributes><item><itemId>activation</itemId>"
                + "<stringValue><value>USER_PRIVACY</value></stringValue></item></attributes></supplementalEnrolmentInfo>");
        answers.put("localizedMessages", "<l10NMessages/>");
        answers.put("MISABEX", "<misaBex><properties/></misaBex>");
        Bundle[] result = new Bundle[1];
        runActivationJob(serverAndLogin(), new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                result[0] = resultCode == 0 ? resultData : null;
            }
        });

        assertNotNull(result[0]);
        assertTrue(result[0].getBoolean("enrollmentResult"));
        assertTrue(ActivationChecker.getInstance().isActivated());
        DirectBootProfile directBoot = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        assertEquals("USER_PRIVACY", directBoot.getManagementType());
        assertEquals("AndroidKeyStore", directBoot.getSecureStorageProviderName());
    }

    /** The server's answer to the enrol request: a new client certificate, its root and the store password, with these items. */
    private String enrolAnswer(String... items) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Tenant Root");
        String certificate = Base64.encodeToString(new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                        name, keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())))
                .getEncoded(), Base64.NO_WRAP);
        ItemList entry = new ItemList();
        entry.getItem().add(BDMIUtils.createConfigItem("clientCertificateChain", certificate));
        entry.getItem().add(BDMIUtils.createConfigItem("rootCertificate", certificate));
        entry.getItem().add(BDMIUtils.createConfigItem("storePassword", "0a1b-2c3d"));
        for (int i = 0; i < items.length; i += 2) {
            entry.getItem().add(BDMIUtils.createConfigItem(items[i], items[i + 1]));
        }
        return XmlPayloadUtils.toXml(entry);
    }

    /** A certificate for this key issued by the tenant root's key, with this extension. */
    private static X509Certificate certificate(String subject, PublicKey key, KeyPair rootKeys, ASN1ObjectIdentifier extension,
                                               ASN1Encodable value) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Tenant Root"),
                BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000L),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key).addExtension(extension, false, value)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKeys.getPrivate())));
    }

    /** Runs the activation job as the enrolment screens start it and returns the progress it reported. */
    private List<String> runActivationJob(Bundle extras) throws Exception {
        List<String> progress = new ArrayList<>();
        runActivationJob(extras, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                progress.add(resultData.getString("ProgressDescription"));
            }
        });
        return progress;
    }

    /** Runs the activation job as the enrolment screens start it, answering to this receiver. */
    private void runActivationJob(Bundle extras, ResultReceiver receiver) throws Exception {
        runJob(JobType.ACTIVATION_JOB, extras, receiver);
    }

    /** Runs the job of that type as EMAService dispatches it, with the screen's extras and receiver. */
    private void runJob(JobType type, Bundle extras, ResultReceiver receiver) throws Exception {
        JobRequest request = new JobRequest(type);
        request.putExtra("ExtraData", extras);
        request.putExtra("ResultReceiver", receiver);

        new JobFactory(context, ServiceContainer.getInstance()).createIntentJob(JobIntentFactory.buildIntent(request, context),
                new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult result, boolean reschedule) {
                    }
                }).run();
    }

    /** What the enrolment screens hand on: the loopback server and the user's login and password. */
    private Bundle serverAndLogin() {
        Bundle extras = new Bundle();
        extras.putString("Server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/tenant");
        extras.putString("Login", "user@example.com");
        extras.putParcelable("Password", new SecureCharValue("secret"));
        return extras;
    }
}
