package config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.telephony.data.ApnSetting;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.JobType;

import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.MisaBex;
import com.brarovia.mdm.v1.dto.TaskResultCode;
import com.garrobex.ema.service.core.config.ConfigSignatureType;
import com.garrobex.ema.service.core.config.ConfigTaskIdEnum;
import com.garrobex.ema.service.persistence.ApnProfile;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.CaProfile;
import com.garrobex.ema.service.persistence.ComplianceRuleProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.GoodDynamicsProfile;
import com.garrobex.ema.service.persistence.KioskProfile;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.garrobex.ema.service.persistence.MisaBexProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.ProxyProfile;
import com.garrobex.ema.service.persistence.SilentModeProfile;
import com.garrobex.ema.service.persistence.UserIdentityProfile;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.ema.uiservicecontract.Bb2faStateData;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import start.HostDevicePolicyManager;
import state.ActivationState;

import x1.XmlPayloadUtils;

/**
 * The configuration that activation retrieves: ConfigRetriever fetches each task's profile from the
 * management server (a loopback HTTP server here) and applies it through its processor and applier.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigRetrieverTest {

    private HttpServer server;
    private final Map<String, String> profiles = new HashMap<>();
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    private Db db;
    private String serverUrl;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/profile", exchange -> {
            String uuid = exchange.getRequestURI().getQuery().replaceAll(".*uuid=([^&]*).*", "$1");
            asked.add(uuid);
            String body = profiles.get(uuid);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // The application info the catalog applier asks for each hosted app.
        server.createContext("/tenant/mdm/applicationInfo", exchange -> {
            byte[] bytes = ("<applicationInfo><name>Mail</name><vendorName>Garrobex</vendorName>"
                    + "<size>2048</size><version>42</version></applicationInfo>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        serverUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort()
                + "/tenant/mdm";

        db = ServiceContainer.getInstance().getDb();
        // What enrolment has stored when the configuration is retrieved.
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setToken("0a1b-2c3d");
        directBoot.setManagementServerUrls(Collections.singletonList(serverUrl));
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfile(DbEnum.ENROL_DATA));
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        db.saveProfile(db.loadProfile(DbEnum.SERVER_CAPABILITIES));
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // The kiosk task builds the platform's shared kiosk state holder.
        ServiceContainer.getInstance().getPlatformManager().resetState();
        ContainerReset.reset();
    }

    private static String item(String id, String value) {
        return "<item><itemId>" + id + "</itemId><stringValue><value>" + value + "</value></stringValue></item>";
    }

    private static TaskResultCode codeOf(List<TaskResultCode> codes, ConfigTaskIdEnum task) {
        for (TaskResultCode code : codes) {
            if (code.getTaskId() == task.getValue()) {
                return code;
            }
        }
        throw new AssertionError("No result for " + task);
    }

    @Test
    public void complianceRulesServedAreAppliedByTheComplianceHandler() throws Exception {
        profiles.put("complianceRules", "<complianceRules><complianceRule><name>mtd.mitmdetection</name>"
                + "<signature>sig-1</signature><count>0</count><interval>0</interval><quarantineComplianceAction/>"
                + "</complianceRule></complianceRules>");
        // the client manages the work profile it enrolled
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class)).setProfileOwner(
                new ComponentName(RuntimeEnvironment.getApplication(),
                        "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(ConfigTaskIdEnum.CONFIG_COMPLIANCE_PROFILES_TASK_ID.getValue(), codes.get(8).getTaskId());
        assertEquals(0, codes.get(8).getCode());
        assertEquals("sig-1", ((ComplianceRuleProfile) db.findProfile("mitmdetectionComplianceRule",
                DbEnum.COMPLIANCE_RULE_DATA)).getSignature());
    }

    @Test
    public void certificatesServedReplaceTheStoredCertificateProfiles() throws Exception {
        db.saveProfile(db.getOrCreateProfile("old-user-cert", DbEnum.USER_CERT));
        profiles.put("certificates", "<certificates/>");

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_CERTIFICATE_PROFILES_TASK_ID).getCode());
        assertEquals(null, db.findProfile("old-user-cert", DbEnum.USER_CERT));
    }

    @Test
    public void silentModeProfileServedIsStoredAndRemovedWhenTheServerSendsNone() throws Exception {
        profiles.put("silentModeProfiles", "<genericProfiles><profiles><profile name=\"Quiet\" signature=\"q-1\"/>"
                + "</profiles></genericProfiles>");
        new ConfigRetriever(false).retrieve();
        assertEquals("q-1", ((SilentModeProfile) db.getProfile(DbEnum.SILENT_MODE)).getSignature());

        profiles.put("silentModeProfiles", "<genericProfiles/>");
        new ConfigRetriever(false).retrieve();
        assertEquals(null, db.getProfile(DbEnum.SILENT_MODE));
    }

    /**
     * A Dynamics profile served is stored before its activation is handed to the GD runtime (absent here, its
     * programmatic start stays queued on the main looper); when the server sends none while the profile is not
     * activated, the stored profile is removed.
     */
    @Test
    public void dynamicsProfileServedIsStoredAndRemovedWhenTheServerSendsNone() throws Exception {
        profiles.put("goodProfiles", "<genericProfiles><profiles><profile name=\"Dynamics\" signature=\"g-1\"/>"
                + "</profiles></genericProfiles>");
        new ConfigRetriever(false).retrieve();
        GoodDynamicsProfile stored = db.getProfile(DbEnum.GOOD_DYNAMICS);
        assertEquals("Dynamics", stored.getProfileName());
        assertEquals("g-1", stored.getSignature());

        profiles.put("goodProfiles", "<genericProfiles/>");
        new ConfigRetriever(false).retrieve();
        assertEquals(null, db.getProfile(DbEnum.GOOD_DYNAMICS));
    }

    @Test
    public void apnProfileTheServerNoLongerSendsIsRemoved() throws Exception {
        profiles.put("apnProfiles", "<genericProfiles><profiles><profile name=\"Corp\" signature=\"a-1\"><properties>"
                + item("apn", "corp") + "</properties></profile><profile name=\"Old\" signature=\"o-1\"><properties>"
                + item("apn", "old") + "</properties></profile></profiles></genericProfiles>");
        new ConfigRetriever(false).retrieve();
        assertEquals(2, db.getProfiles(DbEnum.APN).size());

        profiles.put("apnProfiles", "<genericProfiles><profiles><profile name=\"Corp\" signature=\"a-1\"><properties>"
                + item("apn", "corp") + "</properties></profile></profiles></genericProfiles>");
        new ConfigRetriever(false).retrieve();
        assertEquals(null, db.findProfile("Old", DbEnum.APN));
        assertNotNull(db.findProfile("Corp", DbEnum.APN));
    }

    /** Robolectric keeps no override APNs; the platform gives each added one an id. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowOverrideApns extends ShadowDevicePolicyManager {
        final Map<Integer, ApnSetting> apns = new HashMap<>();

        @Implementation
        protected int addOverrideApn(ComponentName admin, ApnSetting apn) {
            apns.put(apns.size() + 1, apn);
            return apns.size();
        }

        @Implementation
        protected boolean removeOverrideApn(ComponentName admin, int apnId) {
            return apns.remove(apnId) != null;
        }
    }

    @Test
    @Config(shadows = ShadowOverrideApns.class)
    public void apnProfileServedToADeviceOwnerIsSetAsOverrideApnAndRemovedWhenNoLongerSent() throws Exception {
        DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(new ComponentName(RuntimeEnvironment.getApplication(),
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        String corp = "<profile name=\"Corp\" signature=\"a-1\"><properties>" + item("apn", "corp.example")
                + item("apnBitmaskDefaultDataTraffic", "true") + item("apnBitmaskMMSTraffic", "true") + "</properties></profile>";
        profiles.put("apnProfiles", "<genericProfiles><profiles>" + corp + "<profile name=\"Old\" signature=\"o-1\">"
                + "<properties>" + item("apn", "old") + item("apnBitmaskDefaultDataTraffic", "true")
                + "</properties></profile></profiles></genericProfiles>");

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_APN_PROFILES_TASK_ID).getCode());
        ApnProfile stored = (ApnProfile) db.findProfile("Corp", DbEnum.APN);
        assertTrue(stored.isApplied());
        ShadowOverrideApns shadow = Shadow.extract(dpm);
        ApnSetting apn = shadow.apns.get(stored.getApnId());
        assertEquals("corp.example", apn.getApnName());
        assertEquals("Corp", apn.getEntryName());
        assertEquals(ApnSetting.TYPE_DEFAULT | ApnSetting.TYPE_MMS, apn.getApnTypeBitmask());

        profiles.put("apnProfiles", "<genericProfiles><profiles>" + corp + "</profiles></genericProfiles>");
        new ConfigRetriever(false).retrieve();
        assertEquals(null, db.findProfile("Old", DbEnum.APN));
        assertEquals(Collections.singleton(stored.getApnId()), shadow.apns.keySet());

        // No APN profile at all: every override APN and its record go.
        profiles.put("apnProfiles", "<genericProfiles/>");
        new ConfigRetriever(false).retrieve();
        assertTrue(shadow.apns.isEmpty());
        assertTrue(db.getProfiles(DbEnum.APN).isEmpty());
    }

    @Test
    @Config(shadows = ShadowOverrideApns.class)
    public void apnProfileTheDeviceOwnerCannotSetIsDroppedAndReportedAsFailed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(
                RuntimeEnvironment.getApplication(), "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        // No traffic type: the platform takes no such APN.
        profiles.put("apnProfiles", "<genericProfiles><profiles><profile name=\"Corp\" signature=\"a-1\"><properties>"
                + item("apn", "corp.example") + "</properties></profile></profiles></genericProfiles>");

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertTrue(codeOf(codes, ConfigTaskIdEnum.CONFIG_APN_PROFILES_TASK_ID).getCode() != 0);
        assertEquals(null, db.findProfile("Corp", DbEnum.APN));
    }

    /** A BB2FA profile with quick authentication on is kept; the BB2FA screens then ask for it, naming the management host. */
    @Test
    public void bb2faProfileWithQuickAuthenticationIsKeptAndShownWithTheManagementHost() throws Exception {
        profiles.put("bb2faProfiles", "<genericProfiles><profiles><profile name=\"2FA\" signature=\"b-1\"><properties>"
                + item("quick_auth.device.enabled", "true") + item("quick_auth.device.duration", "30")
                + item("pre_auth.device.duration", "8") + "</properties></profile></profiles></genericProfiles>");

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_BB2FA_PROFILES_TASK_ID).getCode());
        Bb2faStateData state = ServiceContainer.getInstance().getBb2faOtpManager().getStateData();
        assertTrue(state.isRegistered());
        assertTrue(state.isLocked());
        assertEquals("30", state.getTitle());
        assertEquals("8", state.getHint());
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), state.getSubtitle());
    }

    /** A SCEP profile without its URL is kept with the URL the server names for it; enrolment fails without the SCEP library. */
    @Test
    public void scepProfileWithoutItsUrlTakesTheUrlTheServerNamesAndRecordsTheFailedEnrolment() throws Exception {
        List<String> keys = new ArrayList<>();
        server.createContext("/tenant/mdm/configValue", exchange -> {
            keys.add(exchange.getRequestURI().getQuery());
            byte[] bytes = "https://scep.corp.example/scep".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        profiles.put("caProfiles", "<caProfiles><caProfile groupId=\"Corp VPN\" signature=\"s-1\"><items>"
                + item("automaticRenewal", "30") + item("certificateThumbprint", "ab12") + item("keyAlgorithm", "1")
                + item("requestEncryptionAlgorithm", "1") + item("requestHashFunction", "2") + item("rsaStrength", "2048")
                + item("subject", "MBExDzANBgNVBAMMBkNvcnAgVQ==") + "</items></caProfile></caProfiles>");

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_CA_PROFILES_TASK_ID).getCode());
        assertEquals("key=config/caProfiles/Corp%20VPN/url", keys.get(0));
        CaProfile kept = (CaProfile) db.findProfile("Corp VPN", DbEnum.CA_PROFILE);
        assertEquals("https://scep.corp.example/scep", kept.getRaUrl());
        assertEquals("MBExDzANBgNVBAMMBkNvcnAgVQ==", kept.getSubjectDerBase64());
        assertEquals(CaProfile.EnrollmentState.ERROR, kept.getEnrollmentState());
    }

    @Test
    public void catalogServedUnderApplicationsIsKeptAsApplicationProfiles() throws Exception {
        profiles.put("applications", "<applications><catalog><catalogEntry>"
                + "<applicationVersionId>com.example.mail</applicationVersionId><properties>"
                + item("generic.version", "42") + item("application.size", "2048")
                + "</properties><publishingDate>2026-12-01</publishingDate><uri>apps/com.example.mail.apk</uri>"
                + "</catalogEntry></catalog><applicationsSettings/></applications>");

        ConfigRetriever retriever = new ConfigRetriever(false);
        List<TaskResultCode> codes = retriever.retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_APPLICATION_PROFILES_TASK_ID).getCode());
        assertTrue(retriever.isTaskCompleted(ConfigTaskIdEnum.CONFIG_APPLICATION_PROFILES_TASK_ID.getValue()));
        ApplicationProfile kept = (ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP);
        assertNotNull(kept);
        assertEquals("42", kept.getVersion());
        assertEquals("Garrobex", kept.getVendorName());
    }

    /** The server turning on the personal app inventory is kept, and the device info is sent again at once to report it. */
    @Test
    public void maConfigTurningOnThePersonalAppInventorySendsTheDeviceInfoAgain() throws Exception {
        profiles.put("maConfig", "<maConfig><properties>" + item("device.personal.app.collection.enabled", "true")
                + "</properties></maConfig>");

        new ConfigRetriever(false).retrieve();

        assertTrue(((MaConfigDataProfile) db.getProfile(DbEnum.MACONFIG_DATA)).getDeviceInfoAppPersonalInventoryReport());
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            sent.add(intent.getStringExtra("IntentType"));
        }
        assertTrue(sent.toString(), sent.contains(JobType.DEVICE_INFO_POLL.toString()));
    }

    @Test
    public void maConfigServedIsAppliedToTheStoredPollingSettings() throws Exception {
        profiles.put("maConfig", "<maConfig><endPointInfo><managementURLPool><item>" + serverUrl
                + "</item></managementURLPool></endPointInfo><properties>" + item("command.poll.interval.fast", "45")
                + item("polling.command.deviceinfo", "300") + "</properties></maConfig>");
        // No MA config profile is stored yet, as on a work profile, whose activation does not create one.

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_MA_PROFILES_TASK_ID).getCode());
        DirectBootProfile directBoot = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        assertEquals(45, directBoot.getCommandPollIntervalFastSeconds(0));
        assertEquals(300, directBoot.getDeviceInfoPollRate(0));
        assertEquals(300, directBoot.getCommandPollCyclePeriodSeconds());
        assertEquals(Collections.singletonList(serverUrl), directBoot.getManagementServerUrls());
        // The tasks after it still reach the server the MA config names.
        assertTrue(asked.contains("tenantOrganizationInfo"));
    }

    @Test
    public void firstKioskProfileServedIsStoredUnderItsName() throws Exception {
        profiles.put("kioskModeProfile", "<kioskModeProfile name=\"Lobby\" signature=\"s1\"><properties>"
                + item("kiosk.mode.enabled", "true") + "</properties></kioskModeProfile>");

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_KIOSK_MODE_TASK_ID).getCode());
        KioskProfile kiosk = db.getProfile(DbEnum.KIOSK_MODE);
        assertEquals("Lobby", kiosk.getProfileName());
        assertEquals("s1", kiosk.getSignature());

        // A profile served under another name takes the first one's place.
        profiles.put("kioskModeProfile", "<kioskModeProfile name=\"Reception\" signature=\"s2\"><properties>"
                + item("kiosk.mode.enabled", "true") + "</properties></kioskModeProfile>");
        new ConfigRetriever(false).retrieve();
        assertEquals(1, db.getProfiles(DbEnum.KIOSK_MODE).size());
        assertEquals("Reception", ((KioskProfile) db.getProfile(DbEnum.KIOSK_MODE)).getProfileName());
    }

    /** A single-app kiosk profile served again with another app restarts the device to switch apps. */
    @Test
    public void singleAppKioskServedWithAnotherAppRestartsTheDevice() throws Exception {
        String kiosk = "<kioskModeProfile name=\"Lobby\" signature=\"%s\"><properties>" + item("single.mode", "true")
                + item("selected.app.identifier", "%s") + "</properties></kioskModeProfile>";
        profiles.put("kioskModeProfile", String.format(kiosk, "s1", "com.example.pos"));
        new ConfigRetriever(false).retrieve();

        profiles.put("kioskModeProfile", String.format(kiosk, "s2", "com.example.signage"));
        new ConfigRetriever(false).retrieve();

        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            sent.add(intent.getStringExtra("IntentType"));
        }
        assertTrue(sent.toString(), sent.contains(JobType.REBOOT_JOB.toString()));
    }

    /** A kiosk profile with no name is the server's "none": kiosk mode is left and the later tasks still run. */
    @Test
    public void kioskProfileTheServerNoLongerSendsIsRemoved() throws Exception {
        profiles.put("kioskModeProfile", "<kioskModeProfile name=\"Lobby\" signature=\"s1\"><properties>"
                + item("app.identifier.list", "com.example.pos") + "</properties></kioskModeProfile>");
        new ConfigRetriever(false).retrieve();

        profiles.put("kioskModeProfile", "<kioskModeProfile/>");
        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_KIOSK_MODE_TASK_ID).getCode());
        assertEquals(null, db.getProfile(DbEnum.KIOSK_MODE));
        assertEquals(24, codes.size());
    }

    /** SR restrictions without restrictions are the server's "none": the system update policy they set is lifted. */
    @Test
    public void srRestrictionsTheServerNoLongerSendsAreLifted() throws Exception {
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);
        ServiceContainer.reinitialize();
        db = ServiceContainer.getInstance().getDb();
        profiles.put("srRestrictions", "<sRRestrictions><restrictions><item><itemId>deviceOSRules</itemId><itemListsValue>"
                + "<value><items>" + item("deviceModelName", "All") + item("OSVersion", "1") + item("Rule", "2")
                + item("maintainWindowStart", "-1") + item("maintainWindowEnd", "-1")
                + "</items></value></itemListsValue></item></restrictions></sRRestrictions>");
        new ConfigRetriever(false).retrieve();
        DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        assertEquals(SystemUpdatePolicy.TYPE_POSTPONE, dpm.getSystemUpdatePolicy().getPolicyType());

        profiles.put("srRestrictions", "<sRRestrictions/>");
        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_SR_RESTRICTIONS_TASK_ID).getCode());
        assertEquals(null, db.getProfile(DbEnum.SR_RESTRICTIONS));
        assertEquals(null, dpm.getSystemUpdatePolicy());
        assertEquals(24, codes.size());
    }

    /** Certificate usage profiles without a profile are the server's "none": the stored ones are dropped and the later tasks still run. */
    @Test
    public void certificateUsageProfilesTheServerNoLongerSendsAreRemoved() throws Exception {
        db.saveProfile(db.getOrCreateProfile("corp-cert", DbEnum.CERTIFICATE_USAGE_PROFILE));
        profiles.put("certificateUsageProfiles", "<genericProfiles/>");

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_CERTIFICATE_USAGE_PROFILES_TASK_ID).getCode());
        assertTrue(db.getProfiles(DbEnum.CERTIFICATE_USAGE_PROFILE).isEmpty());
        assertEquals(24, codes.size());
    }

    /** Robolectric keeps no key pair grants; the platform keeps them per alias. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowKeyPairGrants extends ShadowDevicePolicyManager {
        final Map<String, Set<String>> grants = new HashMap<>();

        @Implementation
        protected boolean grantKeyPairToApp(ComponentName admin, String alias, String packageName) {
            return grants.computeIfAbsent(alias, key -> new HashSet<>()).add(packageName);
        }

        @Implementation
        protected boolean revokeKeyPairFromApp(ComponentName admin, String alias, String packageName) {
            return grants.getOrDefault(alias, new HashSet<>()).remove(packageName);
        }
    }

    @Test
    @Config(shadows = ShadowKeyPairGrants.class)
    public void certificateUsageProfileServedGrantsItsAppsTheCertificateAndRevokesAppsItNoLongerLists() throws Exception {
        DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(new ComponentName(RuntimeEnvironment.getApplication(),
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        restartActivatedForTheWorkSpaceOnly();
        for (String app : new String[] {"com.example.mail", "com.example.chat"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        String usage = "<genericProfiles><profiles><profile name=\"Usage\" signature=\"u-1\"><properties><item><itemId>mail-cert"
                + "</itemId><itemListValue><value>" + item("certificateType", "MANUAL_INPUT") + item("certificateName", "corp-mail")
                + item("appList", "%s") + item("destinationuri", "mail.example.com") + "</value></itemListValue></item>"
                + "</properties></profile></profiles></genericProfiles>";
        profiles.put("certificateUsageProfiles", String.format(usage, "com.example.mail,com.example.chat"));
        new ConfigRetriever(false).retrieve();

        assertNotNull(db.findProfile("mail-cert", DbEnum.CERTIFICATE_USAGE_PROFILE));
        ShadowKeyPairGrants shadow = Shadow.extract(dpm);
        assertEquals(new HashSet<>(Arrays.asList("com.example.mail", "com.example.chat")), shadow.grants.get("corp-mail"));
        assertEquals("corp-mail", ServiceContainer.getInstance().getProfileRegistry()
                .findAliasFor("com.example.chat", Uri.parse("https://mail.example.com/inbox")));

        profiles.put("certificateUsageProfiles", String.format(usage, "com.example.mail"));
        new ConfigRetriever(false).retrieve();
        assertEquals(Collections.singleton("com.example.mail"), shadow.grants.get("corp-mail"));
    }

    @Test
    public void itPolicyFetchedForEnrolmentReplacesTheStoredItPolicy() throws Exception {
        // The enrolment fetches the IT policy by its signature type's name.
        server.createContext("/tenant/mdm/MISABEX", exchange -> {
            byte[] bytes = ("<misaBex><properties>" + item("persistent.preferred.activity", "com.example.launcher")
                    + "</properties></misaBex>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        MisaBexProfile previous = db.getOrCreateProfile("MISABEX", DbEnum.IT_POLICY);
        previous.setPolicies(new HashMap<>(Collections.singletonMap("wipe.sdcard", "true")));
        db.saveProfile(previous);

        new ConfigRetriever(false).retrieve(MisaBex.class, ConfigSignatureType.MISABEX);

        assertEquals("com.example.launcher", ServiceContainer.getInstance().getPolicyApplier().getDefaultLauncher());
        assertFalse(ServiceContainer.getInstance().getPolicyApplier().shouldWipeExternalStorage());
    }

    @Test
    public void itPolicyOfAConfigRetrievalReplacesTheStoredItPolicy() throws Exception {
        profiles.put("misaBex", "<misaBex><properties>" + item("persistent.preferred.activity", "com.example.launcher")
                + "</properties></misaBex>");
        MisaBexProfile previous = db.getOrCreateProfile("MISABEX", DbEnum.IT_POLICY);
        previous.setPolicies(new HashMap<>(Collections.singletonMap("wipe.sdcard", "true")));
        db.saveProfile(previous);

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_MISABEX_PROFILES_TASK_ID).getCode());
        assertEquals("com.example.launcher", ServiceContainer.getInstance().getPolicyApplier().getDefaultLauncher());
        assertFalse(ServiceContainer.getInstance().getPolicyApplier().shouldWipeExternalStorage());
    }

    @Test
    public void systemAppTheNewItPolicyNoLongerEnablesIsHiddenWhenItIsApplied() throws Exception {
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);
        DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(),
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        ServiceContainer.reinitialize();
        db = ServiceContainer.getInstance().getDb();
        PackageInfo systemApp = new PackageInfo();
        systemApp.packageName = "com.example.system";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(systemApp);
        // The IT policy in force enabled a system app; the server's new one no longer lists it.
        MisaBexProfile previous = db.getOrCreateProfile("MISABEX", DbEnum.IT_POLICY);
        previous.setPolicies(new HashMap<>(Collections.singletonMap("enable.system.app", "[\"com.example.system\"]")));
        db.saveProfile(previous);
        server.createContext("/tenant/mdm/MISABEX", exchange -> {
            byte[] bytes = ("<misaBex><properties>" + item("allow.printing", "false")
                    + "</properties></misaBex>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });

        new ConfigRetriever(false).retrieve(MisaBex.class, ConfigSignatureType.MISABEX);
        ServiceContainer.getInstance().getPolicyApplier().reapplyMisaBex();

        assertTrue(dpm.isApplicationHidden(admin, "com.example.system"));
    }

    @Test
    public void vpnProfileServedToADeviceOwnerWithoutKnoxIsStoredAndTheLaterTasksRun() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class)).setDeviceOwner(
                new ComponentName(RuntimeEnvironment.getApplication(),
                        "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        // The client as it starts on a device owner enrolled without a Knox licence.
        restartActivatedForTheWorkSpaceOnly();
        profiles.put("vpnProfiles", "<communicationProfiles><communication groupId=\"corp-vpn\" signature=\"v-1\"><items>"
                + item("packageId", "com.garrobex.enterprise.bscp") + "</items></communication></communicationProfiles>");

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_COMMUNICATION_VPN_PROFILES_TASK_ID).getCode());
        assertNotNull(db.findProfile("corp-vpn", DbEnum.VPN));
        assertEquals(24, codes.size());

        profiles.put("vpnProfiles", "<communicationProfiles><communication groupId=\"lab-vpn\" signature=\"v-2\"><items>"
                + item("packageId", "com.garrobex.enterprise.bscp") + "</items></communication></communicationProfiles>");
        new ConfigRetriever(false).retrieve();
        assertNull(db.findProfile("corp-vpn", DbEnum.VPN));
    }

    /** A VPN profile served again for another VPN app leaves the earlier app without the profile's settings. */
    @Test
    public void vpnProfileMovedToAnotherAppClearsTheEarlierAppsSettings() throws Exception {
        ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(),
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(admin);
        restartActivatedForTheWorkSpaceOnly();
        profiles.put("vpnProfiles", "<communicationProfiles><communication groupId=\"corp-vpn\" signature=\"v-1\"><items>"
                + item("packageId", "com.garrobex.enterprise.bscp") + item("configBlob", "blob-1")
                + "</items></communication></communicationProfiles>");
        new ConfigRetriever(false).retrieve();
        assertEquals("blob-1", dpm.getApplicationRestrictions(admin, "com.garrobex.enterprise.bscp").getString("configBlob"));

        profiles.put("vpnProfiles", "<communicationProfiles><communication groupId=\"corp-vpn\" signature=\"v-2\"><items>"
                + item("packageId", "com.example.vpn") + "</items></communication></communicationProfiles>");
        new ConfigRetriever(false).retrieve();

        assertNull(dpm.getApplicationRestrictions(admin, "com.garrobex.enterprise.bscp").getString("configBlob"));
    }

    /** A wallpaper the client cannot download is reported to the server as a failed task, not as applied. */
    @Test
    public void wallpaperThatCannotBeDownloadedIsReportedAsFailed() throws Exception {
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        db.saveProfile(directBoot);
        ServiceContainer.reinitialize();
        db = ServiceContainer.getInstance().getDb();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The server names a wallpaper file it does not serve.
        profiles.put("wallpaper", "<wallpaper><file uri=\"wallpapers/corp.png\"/></wallpaper>");

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(1, codeOf(codes, ConfigTaskIdEnum.CONFIG_WALLPAPER_TASK_ID).getCode());
        assertEquals(24, codes.size());
    }

    /** The wallpaper service: keeps the image set on it (Robolectric's own needs a later platform's classes). */
    @Implements(WallpaperManager.class)
    public static class StoringWallpaperManager {
        static byte[] image;

        @Implementation
        protected int setStream(InputStream data, Rect hint, boolean backup, int which) throws IOException {
            image = data.readAllBytes();
            return 1;
        }

        @Implementation
        protected void clear() {
            image = null;
        }
    }

    /**
     * A wallpaper the server serves is downloaded and set as the device's wallpaper on a device activated for the
     * work space only; the download is removed and the enterprise wallpaper recorded, so a later "none" resets it.
     */
    @Test
    @Config(shadows = StoringWallpaperManager.class)
    public void servedWallpaperIsSetAsTheDevicesWallpaper() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        server.createContext("/tenant/mdm/file", exchange -> {
            asked.add(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        restartActivatedForTheWorkSpaceOnly();
        profiles.put("wallpaper", "<wallpaper><file uri=\"wallpapers/corp.png\"/></wallpaper>");

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_WALLPAPER_TASK_ID).getCode());
        assertTrue(asked.toString(), asked.stream().anyMatch(query -> query.contains("&id=wallpapers/corp.png")));
        assertArrayEquals(png, StoringWallpaperManager.image);
        assertTrue(((MiscDataProfile) db.getProfile(DbEnum.MISC_DATA)).getApplyEnterpriseWallpaper());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "wallpaper_94f1251d-a423-4cb8-bc90-aa8f0b721634").exists());

        profiles.put("wallpaper", "<wallpaper/>");
        new ConfigRetriever(false).retrieve();
        assertNull(StoringWallpaperManager.image);
    }

    /** On a user-privacy device the client is a plain device admin: trusting it after the compliance check stops nothing. */
    @Test
    public void complianceRulesServedToAUserPrivacyDeviceAreAppliedAndTheLaterTasksRun() throws Exception {
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("USER_PRIVACY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);
        ServiceContainer.reinitialize();
        db = ServiceContainer.getInstance().getDb();
        profiles.put("complianceRules", "<complianceRules><complianceRule><name>mtd.mitmdetection</name>"
                + "<signature>sig-1</signature><count>0</count><interval>0</interval><quarantineComplianceAction/>"
                + "</complianceRule></complianceRules>");

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_COMPLIANCE_PROFILES_TASK_ID).getCode());
        assertEquals(24, codes.size());
    }

    /**
     * A wallpaper without a file is the server's "none": with no enterprise wallpaper applied, the user's wallpaper is
     * left alone (the wallpaper service is not touched) and the task is applied.
     */
    @Test
    public void wallpaperWithoutAFileLeavesTheUsersWallpaperAlone() throws Exception {
        restartActivatedForTheWorkSpaceOnly();
        profiles.put("wallpaper", "<wallpaper/>");

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_WALLPAPER_TASK_ID).getCode());
        assertEquals(24, codes.size());
    }

    /** A proxy profile served to a Knox MDM device is stored, and the one for the browser is its Knox browser proxy. */
    @Test
    public void proxyProfileServedToAKnoxMdmDeviceIsStoredAndSetAsTheBrowserProxy() throws Exception {
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("MDM_CONTROLS_KNOX");
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);
        ServiceContainer.reinitialize();
        db = ServiceContainer.getInstance().getDb();
        profiles.put("proxyProfiles", "<genericProfiles><profiles><profile name=\"Corp proxy\" signature=\"p-1\"><properties>"
                + item("Proxies.HTTPProxy", "proxy.example") + item("Proxies.HTTPPort", "3128")
                + item("Proxies.applyToBrowser", "true") + "</properties></profile></profiles></genericProfiles>");

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_PROXY_PROFILES_TASK_ID).getCode());
        assertEquals("3128", ((ProxyProfile) db.findProfile("Corp proxy", DbEnum.PROXY_PROFILE)).getProxyPort());
        BrowserPolicy browser = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getBrowserPolicy();
        java.lang.reflect.Field values = BrowserPolicy.class.getDeclaredField("values");
        values.setAccessible(true);
        assertEquals("proxy.example:3128", ((Map<?, ?>) values.get(browser)).get("HttpProxy"));
        browser.clearHttpProxy();
    }

    /** A device owner without a Knox licence: the proxy profile for the browser becomes the recommended global proxy. */
    @Test
    public void proxyProfileServedToADeviceOwnerWithoutKnoxIsTheRecommendedGlobalProxy() throws Exception {
        DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(new ComponentName(RuntimeEnvironment.getApplication(),
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        restartActivatedForTheWorkSpaceOnly();
        profiles.put("proxyProfiles", "<genericProfiles><profiles><profile name=\"Corp proxy\" signature=\"p-1\"><properties>"
                + item("Proxies.HTTPProxy", "proxy.example") + item("Proxies.HTTPPort", "3128")
                + item("Proxies.applyToBrowser", "true") + "</properties></profile></profiles></genericProfiles>");

        List<TaskResultCode> codes = new ConfigRetriever(false).retrieve().getSubCodes();

        assertEquals(0, codeOf(codes, ConfigTaskIdEnum.CONFIG_PROXY_PROFILES_TASK_ID).getCode());
        HostDevicePolicyManager host = Shadow.extract(dpm);
        assertEquals("proxy.example", host.getRecommendedGlobalProxy().getHost());
        assertEquals(3128, host.getRecommendedGlobalProxy().getPort());
    }

    /** The client as it starts on a device activated for the work space only (the wallpaper is the enterprise's). */
    private void restartActivatedForTheWorkSpaceOnly() throws Exception {
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ServiceContainer.reinitialize();
        db = ServiceContainer.getInstance().getDb();
    }
}
