package app.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;

import jobs.JobFactory;

import app.ServiceContainer;
import app.builders.CertificateBuilder;
import app.device2.NotificationHelper;
import app.jobs.Job;
import app.jobs.JobRequest;
import app.jobs.JobType;
import app.jobs.result.JobResult;
import app.knox.policy.DeviceManagerWrapper;

import com.brarovia.mdm.v1.dto.CertificateCredentialProfiles;
import com.brarovia.mdm.v1.dto.Certificates;
import com.garrobex.ema.entrust.SmartCredentialManager;
import com.garrobex.ema.service.persistence.CertProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.ui.certificate_password.CertificatePasswordActivity;
import com.garrobex.ema.ui.enrollment.PersonalCSRActivity;
import com.garrobex.ema.uiservicecontract.CertificateWithPasswordStateDate;
import com.garrobex.emalib.util.SecureCharValue;
import com.garrobex.emalib.util.StateKey;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

import com.garrobex.ema.service.JobIntentFactory;

import state.ActivationState;

import x1.XmlPayloadUtils;

/**
 * The certificates that the server sends: a CA certificate is installed in the device keystore (the Knox certificate
 * provisioning that the user-privacy mode uses) and kept as a CA profile, and a later empty list uninstalls it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CertificateInstallerTest.CaCertPolicyService.class)
public class CertificateInstallerTest {

    /** The policy service as a device owner sees it: it installs a CA it can parse and refuses other data. */
    @Implements(DevicePolicyManager.class)
    public static class CaCertPolicyService extends ShadowDevicePolicyManager {
        static final List<String> installed = new ArrayList<>();

        @Implementation
        protected boolean installCaCert(ComponentName admin, byte[] cert) {
            try {
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
            } catch (CertificateException e) {
                return false;
            }
            installed.add(Base64.encodeToString(cert, Base64.NO_WRAP));
            return true;
        }

        @Implementation
        protected boolean installKeyPair(ComponentName admin, PrivateKey key, java.security.cert.Certificate[] chain,
                String alias, int flags) {
            // Recorded under the alias the profile names, with the certificate opened from its bundle.
            installed.add(alias + ":" + ((X509Certificate) chain[0]).getSubjectX500Principal().getName());
            return true;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetContainer() {
        new ServiceContainer() {{
            instance = new ServiceContainer() { };
        }};
    }

    private static byte[] selfSignedCa() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        return new JcaX509v3CertificateBuilder(new X500Name("CN=Corp CA"), BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60_000L), new Date(System.currentTimeMillis() + 86_400_000L),
                new X500Name("CN=Corp CA"), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
    }

    private boolean inKnoxKeystore(String alias) {
        for (CertificateInfo info : new DeviceManagerWrapper(context).getCertificateProvisioning2().getCertificates(4)) {
            if (alias.equals(info.getAlias())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void caCertificateIsInstalledInTheDeviceKeystoreAndRemovedWhenNoLongerSent() throws Exception {
        // Knox's stand-in outlives a test: its keystore starts empty here, not with an earlier test's "corp-ca".
        ReflectionHelpers.setStaticField(EnterpriseDeviceManager.class, "instance", null);
        byte[] ca = selfSignedCa();
        ServiceContainer.getInstance().initialize(context, true);
        DirectBootProfile directBoot = ServiceContainer.getInstance().getDb().loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("USER_PRIVACY");
        directBoot.setPlatformActivated(true);
        ServiceContainer.getInstance().getDb().saveProfile(directBoot);
        ServiceContainer.getInstance().getDb().saveProfile(ServiceContainer.getInstance().getDb().loadProfile(DbEnum.MISC_DATA));
        // The client as it starts on a device activated for user privacy (its certificates go to the device keystore).
        resetContainer();
        ServiceContainer.getInstance().initialize(context, true);
        Db db = ServiceContainer.getInstance().getDb();

        String error = ServiceContainer.getInstance().getProfileManager().processCertificates(
                XmlPayloadUtils.fromXml(Certificates.class, "<certificates><certificate certificateId=\"corp-ca\" type=\"CA\""
                        + " signature=\"c1\"><data>" + Base64.encodeToString(ca, Base64.NO_WRAP) + "</data></certificate>"
                        + "</certificates>"), null).second;

        assertNull(error);
        assertTrue(inKnoxKeystore("corp-ca"));
        assertEquals(CertProfile.CertificateInstallStatus.INSTALLED,
                ((CertProfile) db.findProfile("corp-ca", DbEnum.CA_CERT)).getInstallStatus());

        ServiceContainer.getInstance().getProfileManager().processCertificates(new Certificates(), "c1");

        assertFalse(inKnoxKeystore("corp-ca"));
        assertNull(db.findProfile("corp-ca", DbEnum.CA_CERT));
    }

    @Test
    public void deviceOwnerRecordsACaThePlatformRefusesAndInstallsTheNextOne() throws Exception {
        String ca = Base64.encodeToString(selfSignedCa(), Base64.NO_WRAP);
        ServiceContainer.getInstance().initialize(context, true);
        DirectBootProfile directBoot = ServiceContainer.getInstance().getDb().loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        directBoot.setPlatformActivated(true);
        ServiceContainer.getInstance().getDb().saveProfile(directBoot);
        ServiceContainer.getInstance().getDb().saveProfile(ServiceContainer.getInstance().getDb().loadProfile(DbEnum.MISC_DATA));
        // The client as it starts on a device it owns (its certificates go through the policy service).
        resetContainer();
        ServiceContainer.getInstance().initialize(context, true);
        Shadows.shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(context,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        Db db = ServiceContainer.getInstance().getDb();

        String error = ServiceContainer.getInstance().getProfileManager().processCertificates(
                XmlPayloadUtils.fromXml(Certificates.class, "<certificates><certificate certificateId=\"old-ca\" type=\"CA\""
                        + " signature=\"c0\"><data>AAAA</data></certificate><certificate certificateId=\"corp-ca\""
                        + " type=\"CA\" signature=\"c1\"><data>" + ca + "</data></certificate><certificate"
                        + " certificateId=\"empty-ca\" type=\"CA\" signature=\"c2\"/></certificates>"), null).second;

        assertEquals(CertProfile.CertificateInstallStatus.INVALID,
                ((CertProfile) db.findProfile("old-ca", DbEnum.CA_CERT)).getInstallStatus());
        assertEquals(CertProfile.CertificateInstallStatus.INSTALLED,
                ((CertProfile) db.findProfile("corp-ca", DbEnum.CA_CERT)).getInstallStatus());
        assertTrue(CaCertPolicyService.installed.contains(ca));
        // A certificate sent without data is recorded as invalid and reported.
        assertEquals("Empty certificate data received for certificate empty-ca", error);
        assertEquals(CertProfile.CertificateInstallStatus.INVALID,
                ((CertProfile) db.findProfile("empty-ca", DbEnum.CA_CERT)).getInstallStatus());
    }

    /** A user certificate in the server's certificate list waits for its password; the CA after it is still installed. */
    @Test
    public void userCertificateInTheListWaitsAndTheCaAfterItIsInstalled() throws Exception {
        String ca = Base64.encodeToString(selfSignedCa(), Base64.NO_WRAP);
        ServiceContainer.getInstance().initialize(context, true);
        DirectBootProfile directBoot = ServiceContainer.getInstance().getDb().loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        directBoot.setPlatformActivated(true);
        ServiceContainer.getInstance().getDb().saveProfile(directBoot);
        ServiceContainer.getInstance().getDb().saveProfile(ServiceContainer.getInstance().getDb().loadProfile(DbEnum.MISC_DATA));
        resetContainer();
        ServiceContainer.getInstance().initialize(context, true);
        Shadows.shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(context,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        Db db = ServiceContainer.getInstance().getDb();

        String error = ServiceContainer.getInstance().getProfileManager().processCertificates(
                XmlPayloadUtils.fromXml(Certificates.class, "<certificates><certificate certificateId=\"ada-user\" type=\"USER\""
                        + " signature=\"c0\"><data>AAAA</data></certificate><certificate certificateId=\"corp-ca\""
                        + " type=\"CA\" signature=\"c1\"><data>" + ca + "</data></certificate></certificates>"), null).second;

        assertNull(error);
        assertEquals(CertProfile.CertificateInstallStatus.NOT_INSTALLED,
                ((CertProfile) db.findProfile("ada-user", DbEnum.USER_CERT)).getInstallStatus());
        assertTrue(CaCertPolicyService.installed.contains(ca));
    }

    /** A credential profile of one PKCS12 user certificate, locked with the password the profile carries. */
    private static String processUserCertificate(long notBefore, long notAfter) throws Exception {
        return processAdaProfile("<data><certificate type=\"USER\"><data>" + userCertificateBundle(notBefore, notAfter)
                + "</data><password>secret</password></certificate></data>");
    }

    /** A PKCS12 bundle of one user certificate (CN=Ada), locked with "secret", in Base64. */
    private static String userCertificateBundle(long notBefore, long notAfter) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Ada"), BigInteger.ONE, new Date(notBefore), new Date(notAfter), new X500Name("CN=Ada"),
                keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore bundle = KeyStore.getInstance("PKCS12");
        bundle.load(null, null);
        bundle.setKeyEntry("ada", keys.getPrivate(), "secret".toCharArray(), new java.security.cert.Certificate[] {cert});
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        bundle.store(p12, "secret".toCharArray());
        return Base64.encodeToString(p12.toByteArray(), Base64.NO_WRAP);
    }

    /** What processing the credential profile ada-cert with this content reports (null if nothing went wrong). */
    private static String processAdaProfile(String content) throws Exception {
        return ServiceContainer.getInstance().getProfileManager().processCredentialProfiles(XmlPayloadUtils.fromXml(
                CertificateCredentialProfiles.class, adaProfiles(content)), false).second;
    }

    /** The server's credential profile list holding ada-cert with this content. */
    private static String adaProfiles(String content) {
        return "<certificateCredentialProfiles><certificateProfile id=\"ada-cert\" name=\"Ada\" signature=\"u1\">"
                + content + "</certificateProfile></certificateCredentialProfiles>";
    }

    /** Starts a loopback management server answering this operation (all, if empty) and sets it as the device's server. */
    private static HttpServer serve(String operation, int status, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/" + operation, exchange -> {
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementServerUrls(Collections.singletonList(
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/tenant"));
        db.saveProfile(directBoot);
        return server;
    }

    /** The client as it starts on a device activated as the given type. */
    private void startAs(String managementType) {
        ServiceContainer.getInstance().initialize(context, true);
        DirectBootProfile directBoot = ServiceContainer.getInstance().getDb().loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType(managementType);
        directBoot.setPlatformActivated(true);
        ServiceContainer.getInstance().getDb().saveProfile(directBoot);
        ServiceContainer.getInstance().getDb().saveProfile(ServiceContainer.getInstance().getDb().loadProfile(DbEnum.MISC_DATA));
        resetContainer();
        ServiceContainer.getInstance().initialize(context, true);
    }

    @Test
    public void userCertificateOfACredentialProfileIsOpenedWithItsPasswordAndInstalledThroughThePolicyService()
            throws Exception {
        // A device the client owns: its user certificates go through the policy service.
        startAs("AFW_FULL_CONTROL");
        Shadows.shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(context,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        // Its store is ready once the device has a secure lock screen.
        Shadows.shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        // The store keeps the certificate's password under the device's key store.
        String error;
        error = processUserCertificate(System.currentTimeMillis() - 60_000L, System.currentTimeMillis() + 86_400_000L);

        assertNull(error);
        assertEquals(CertProfile.CertificateInstallStatus.INSTALLED, ((CertProfile) ServiceContainer.getInstance().getDb()
                .findProfile("ada-cert", DbEnum.CREDENTIAL_CERT)).getInstallStatus());
        assertTrue(CaCertPolicyService.installed.toString(), CaCertPolicyService.installed.contains("Ada:CN=Ada"));
        assertTrue(ServiceContainer.getInstance().getProfileRegistry().hasAlias("Ada"));

        // A later list without the profile removes it and forgets its alias (the client starts the credential SDK).
        SmartCredentialManager.getInstance().initialize(false);
        ServiceContainer.getInstance().getProfileManager().processCredentialProfiles(new CertificateCredentialProfiles(), false);
        assertNull(ServiceContainer.getInstance().getDb().findProfile("ada-cert", DbEnum.CREDENTIAL_CERT));
        assertFalse(ServiceContainer.getInstance().getProfileRegistry().hasAlias("Ada"));
    }

    /** A credential profile whose certificate the server refuses to hand out is recorded as invalid and reported. */
    @Test
    public void credentialTheServerRefusesIsRecordedAsInvalidAndReported() throws Exception {
        startAs("ANDROID_MANAGEMENT");
        HttpServer server = serve("", 404, null);
        Db db = ServiceContainer.getInstance().getDb();
        String error;
        try {
            error = processAdaProfile("");
        } finally {
            server.stop(0);
        }

        assertNotNull(error);
        assertEquals(CertProfile.CertificateInstallStatus.INVALID,
                ((CertProfile) db.findProfile("ada-cert", DbEnum.CREDENTIAL_CERT)).getInstallStatus());
    }

    /** An expired user certificate of a credential profile is recorded as invalid data and reported; it stops nothing. */
    @Test
    public void expiredUserCertificateOfACredentialProfileIsRecordedAsInvalid() throws Exception {
        // Android Management validates user certificates.
        startAs("ANDROID_MANAGEMENT");

        String error = processUserCertificate(System.currentTimeMillis() - 172_800_000L, System.currentTimeMillis() - 86_400_000L);

        assertEquals("Cannot auto-install certificate Ada due to invalid data", error);
        assertEquals(CertProfile.CertificateInstallStatus.INVALID, ((CertProfile) ServiceContainer.getInstance().getDb()
                .findProfile("ada-cert", DbEnum.CREDENTIAL_CERT)).getInstallStatus());
    }

    /** A credential profile whose certificate list holds no certificate data is recorded as invalid and reported. */
    @Test
    public void credentialProfileWithoutCertificateDataIsRecordedAsInvalidAndReported() throws Exception {
        startAs("ANDROID_MANAGEMENT");

        String error = processAdaProfile("<data/>");

        assertEquals("Invalid certificate list data for credential profile ada-cert", error);
        assertEquals(CertProfile.CertificateInstallStatus.INVALID, ((CertProfile) ServiceContainer.getInstance().getDb()
                .findProfile("ada-cert", DbEnum.CREDENTIAL_CERT)).getInstallStatus());
    }

    /** An Entrust credential profile that names no certificate type is skipped and reported. */
    @Test
    public void entrustCredentialProfileWithoutCertificateTypeIsSkippedAndReported() throws Exception {
        startAs("ANDROID_MANAGEMENT");

        String error = processAdaProfile("<properties><item><itemId>certProviderType</itemId><stringValue>"
                + "<value>entrustSmartCredentialSDK</value></stringValue></item></properties>");

        assertEquals("Missing cert type value", error);
        assertNull(ServiceContainer.getInstance().getDb().findProfile("ada-cert", DbEnum.CREDENTIAL_CERT));
    }

    /** An Entrust credential profile whose smart credential is not on the device yet waits for it with its group and type. */
    @Test
    public void entrustCredentialProfileWaitsForItsSmartCredentialWithItsGroupAndType() throws Exception {
        startAs("ANDROID_MANAGEMENT");

        String error = processAdaProfile("<properties>" + item("certProviderType", "entrustSmartCredentialSDK")
                + item("applyToNativeKeyStore", "true") + "<item><itemId>certProviderData</itemId><itemListValue><value>"
                + item("groupName", "Corp") + item("certType", "Signing") + item("url", "https://sc.corp.example")
                + "</value></itemListValue></item></properties>");

        assertNull(error);
        CertProfile kept = (CertProfile) ServiceContainer.getInstance().getDb().findProfile("ada-cert", DbEnum.CREDENTIAL_CERT);
        assertEquals(CertProfile.CertificateInstallStatus.NOT_INSTALLED, kept.getInstallStatus());
        assertEquals(CertProfile.CertificateProviderType.ENTRUST, kept.getCertificateProviderType());
        assertEquals("Corp", kept.getSmartCredentialGroupName());
        assertEquals("Signing", kept.getSmartCredentialCertType());
        assertTrue(kept.requireApplyIntoNativeKeyStore());
    }

    /** The smart credential the user picks on the list screen, saved before a restart, is imported into its group's profile; deactivating it unlinks the profile. */
    @Test
    public void smartCredentialPickedOnTheListIsImportedIntoItsGroupAndUnlinkedWhenDeactivated() throws Exception {
        startAs("ANDROID_MANAGEMENT");
        assertNull(processAdaProfile("<properties>" + item("certProviderType", "entrustSmartCredentialSDK")
                + "<item><itemId>certProviderData</itemId><itemListValue><value>" + item("groupName", "Corp")
                + item("certType", "Signing") + "</value></itemListValue></item></properties>"));
        // A credential activated on the device earlier, holding its certificate chain (the client starts the SDK).
        ReflectionHelpers.setStaticField(com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore.class, "instance", null);
        SmartCredentialManager.getInstance().setContext(context);
        SmartCredentialManager.getInstance().initialize(false);
        // Its card keeps its keys under the device's key store.
        com.solrator.identityGuard.mobilesc.sdk.SmartCredential work;
        work = com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore.getInstance(context).createSmartCredential(context, "Work");
        ReflectionHelpers.callInstanceMethod(work, "setSmartCredentialId", ReflectionHelpers.ClassParameter.from(String.class, "SC-42"));
        ReflectionHelpers.callInstanceMethod(work, "setCertList", ReflectionHelpers.ClassParameter.from(ArrayList.class,
                new ArrayList<>(Collections.singletonList(Base64.encodeToString(selfSignedCa(), Base64.NO_WRAP)))));
        work.save(context);
        // Jobs run once activated with the personal side off.
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        ServiceContainer.getInstance().getPlatformManager().getComponentToggler().setComponentEnabled(false, PersonalCSRActivity.class);

        // The client restarted since: the SDK reads its saved credentials back from its file.
        ReflectionHelpers.setStaticField(com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore.class, "instance", null);
        JobRequest request = new JobRequest(JobType.IMPORT_SMART_CREDENTIAL_CERTS_JOB);
        request.putExtra("smart.credential.group.name", "Corp");
        request.putExtra("smart.credential.name", "Work");
        request.putExtra("smart.credential.id", "SC-42");
        assertTrue(runJob(request).getBoolean("smart.credential.result"));
        CertProfile imported = (CertProfile) db.findProfile("ada-cert", DbEnum.CREDENTIAL_CERT);
        assertEquals(CertProfile.CertificateInstallStatus.INSTALLED, imported.getInstallStatus());
        assertEquals("Work", imported.getSmartCredentialName());

        request = new JobRequest(JobType.DEACTIVATE_SMART_CREDENTIAL_JOB);
        request.putExtra("smart.credential.name", "Work");
        runJob(request);
        CertProfile unlinked = (CertProfile) db.findProfile("ada-cert", DbEnum.CREDENTIAL_CERT);
        assertEquals(CertProfile.CertificateInstallStatus.NOT_INSTALLED, unlinked.getInstallStatus());
        assertNull(unlinked.getSmartCredentialName());
        assertNull(SmartCredentialManager.getInstance().getCredentialIdByName("Work"));
    }

    private static String item(String id, String value) {
        return "<item><itemId>" + id + "</itemId><stringValue><value>" + value + "</value></stringValue></item>";
    }

    /** A user certificate that comes without its password waits, and the pending-certificate poll asks the user for it. */
    @Test
    public void userCertificateWithoutItsPasswordWaitsAndTheUserIsAskedForIt() throws Exception {
        startAs("ANDROID_MANAGEMENT");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.createChannels(context.getSystemService(NotificationManager.class), "General", "Low", "High");

        String error = processAdaProfile("<data><certificate type=\"USER\"><data>AAAA</data></certificate></data>");

        assertNull(error);
        assertEquals(CertProfile.CertificateInstallStatus.NOT_INSTALLED, ((CertProfile) ServiceContainer.getInstance().getDb()
                .findProfile("ada-cert", DbEnum.CREDENTIAL_CERT)).getInstallStatus());
        assertTrue(ServiceContainer.getInstance().getProfileManager().processPendingCertificates());
        assertEquals(CertificatePasswordActivity.class.getName(), Shadows.shadowOf(Shadows.shadowOf(context.getSystemService(
                NotificationManager.class)).getNotification(17).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A user certificate sent without its password is installed once the user types it on the password screen. */
    @Test
    public void userCertificateWaitingForItsPasswordIsInstalledWithThePasswordTheUserTypes() throws Exception {
        startAs("AFW_FULL_CONTROL");
        Shadows.shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(context,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        Shadows.shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        String content = "<data><certificate type=\"USER\"><data>" + userCertificateBundle(System.currentTimeMillis() - 60_000L,
                System.currentTimeMillis() + 86_400_000L) + "</data></certificate></data>";
        assertNull(processAdaProfile(content));
        // The server still serves the profile without the password; jobs run once activated with the personal side off.
        HttpServer server = serve("certificateCredentialProfiles", 200, adaProfiles(content));
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        ServiceContainer.getInstance().getPlatformManager().getComponentToggler().setComponentEnabled(false, PersonalCSRActivity.class);

        // The password screen sends the typed password, which EMAService.verifyCertPassword hands to its job.
        ArrayList<CertificateWithPasswordStateDate> typed = new CertificateBuilder().build(ServiceContainer.getInstance().getProfileManager());
        typed.get(0).setPassword(new SecureCharValue("secret"));
        Bundle passwords = new Bundle();
        passwords.putParcelableArrayList(StateKey.CERTIFICATE_WITH_PASSWORD.name(), typed);
        Bundle answer;
        try {
            answer = runJob(JobType.VERIFY_CERTIFICATE_PASSWORD, StateKey.CERTIFICATE_WITH_PASSWORD.name(), passwords);
        } finally {
            server.stop(0);
        }

        assertEquals(CertificateWithPasswordStateDate.VerificationState.VALID, answer.getParcelableArrayList(
                StateKey.CERTIFICATE_WITH_PASSWORD.name(), CertificateWithPasswordStateDate.class).get(0).getVerificationState());
        assertEquals(CertProfile.CertificateInstallStatus.INSTALLED,
                ((CertProfile) db.findProfile("ada-cert", DbEnum.CREDENTIAL_CERT)).getInstallStatus());
        assertTrue(CaCertPolicyService.installed.toString(), CaCertPolicyService.installed.contains("Ada:CN=Ada"));
    }

    /** A credential profile left pending while the server was out of reach is fetched and installed by the certificate install job. */
    @Test
    public void pendingCredentialProfileIsFetchedAndInstalledByTheCertificateInstallJob() throws Exception {
        startAs("AFW_FULL_CONTROL");
        Shadows.shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(context,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        Shadows.shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // The server is out of reach when the profile comes without its data, so the profile waits.
        serve("", 200, null).stop(0);
        assertNull(processAdaProfile(""));
        Db db = ServiceContainer.getInstance().getDb();
        assertEquals(CertProfile.CertificateInstallStatus.NOT_INSTALLED,
                ((CertProfile) db.findProfile("ada-cert", DbEnum.CREDENTIAL_CERT)).getInstallStatus());

        // Jobs run once activated with the personal side off.
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        ServiceContainer.getInstance().getPlatformManager().getComponentToggler().setComponentEnabled(false, PersonalCSRActivity.class);
        HttpServer server = serve("certificateCredentialProfiles", 200, adaProfiles("<data><certificate type=\"USER\"><data>"
                + userCertificateBundle(System.currentTimeMillis() - 60_000L, System.currentTimeMillis() + 86_400_000L)
                + "</data><password>secret</password></certificate></data>"));
        try {
            runJob(new JobRequest(JobType.CERTS_INSTALL_JOB));
        } finally {
            server.stop(0);
        }

        assertEquals(CertProfile.CertificateInstallStatus.INSTALLED,
                ((CertProfile) db.findProfile("ada-cert", DbEnum.CREDENTIAL_CERT)).getInstallStatus());
        assertTrue(CaCertPolicyService.installed.toString(), CaCertPolicyService.installed.contains("Ada:CN=Ada"));
    }

    /** Runs a job as the service starts it with this extra and returns what it answers its receiver (null if nothing). */
    private Bundle runJob(JobType type, String key, Bundle extra) throws Exception {
        JobRequest request = new JobRequest(type);
        request.putExtra(key, extra);
        return runJob(request);
    }

    private Bundle runJob(JobRequest request) throws Exception {
        Bundle[] answer = new Bundle[1];
        request.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer[0] = resultData;
            }
        });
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
        return answer[0];
    }
}
