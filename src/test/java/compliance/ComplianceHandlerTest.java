package compliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Pair;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.GetStateJob;
import app.jobs.JobPriority;
import app.jobs.result.JobResult;
import com.brarovia.mdm.v1.dto.ComplianceRules;
import com.brarovia.mdm.v1.dto.ItemList;
import com.garrobex.ema.service.persistence.BreachProfile;
import com.garrobex.ema.uiservicecontract.ComplianceReport;
import com.garrobex.ema.uiservicecontract.ComplianceReportItem;
import com.garrobex.ema.uiservicecontract.ComplianceReportItem.ThreatType;
import com.garrobex.emalib.util.StateKey;
import com.garrobex.emalib.util.ComplianceNetworkInfo;
import com.garrobex.emalib.util.ComplianceWifiInfo;
import com.garrobex.ema.service.persistence.ComplianceRuleProfile;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.solmetro.gt.MDMProvider.ComplianceStatus;

import dispatch.JobDispatcher;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import jobs.JobFactory;

import mdmserver.StandInMdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.simpleframework.xml.core.Persister;

/** The compliance rules the server sends are evaluated by the container's handler and enforced. */
@RunWith(RobolectricTestRunner.class)
public class ComplianceHandlerTest {

    private ServiceContainer container;
    private StandInMdmServer mdmServer;

    @Before
    public void setUp() throws Exception {
        container = ServiceContainer.getInstance();
        // the client manages the work profile it enrolled
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        mdmServer = new StandInMdmServer();
        mdmServer.start();
        // an enrolled device: its direct boot data names the management server (the loopback stand-in)
        DirectBootProfile directBoot = container.getDb().getProfileByType(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementServerUrls(Collections.singletonList(mdmServer.getUrl() + "mdm"));
        container.getDb().saveProfile(directBoot);
    }

    @After
    public void tearDown() throws Exception {
        mdmServer.stop();
        app.device2.ActivationChecker.getInstance().setContext(null);
        ContainerReset.reset();
    }

    private static ComplianceRules rules(String... rules) throws Exception {
        StringBuilder xml = new StringBuilder("<complianceRules>");
        for (String rule : rules) {
            xml.append("<complianceRule>").append(rule).append("</complianceRule>");
        }
        return new Persister().read(ComplianceRules.class, xml.append("</complianceRules>").toString());
    }

    /** The work profile the client enrolled for the work space only, activated on the platform (saved, and returned). */
    private DirectBootProfile enrolledWorkProfile() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.UserManager.class)).setManagedProfile(true);
        DirectBootProfile directBoot = container.getDb().getProfileByType(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setPlatformActivated(true);
        container.getDb().saveProfile(directBoot);
        reinitialize();
        return directBoot;
    }

    /** The platform takes the management type at its creation: the container is made again, as after an activation. */
    private void reinitialize() {
        ServiceContainer.reinitialize();
        container = ServiceContainer.getInstance();
    }

    private ComplianceRuleProfile stored(String name) {
        return (ComplianceRuleProfile) container.getDb().findProfile(name, DbEnum.COMPLIANCE_RULE_DATA);
    }

    @Test
    public void insecureNetworkUntrustsTheDeviceUntilTheThreatIsCleared() throws Exception {
        ComplianceHandler handler = container.getCommandHelper();
        Pair<Integer, String> applied = handler.applyRules(rules(
                "<name>mtd.mitmdetection</name><signature>sig-1</signature><count>0</count><interval>0</interval>"
                        + "<quarantineComplianceAction/>"));
        assertEquals(Integer.valueOf(0), applied.first);
        assertEquals("sig-1", stored("mitmdetectionComplianceRule").getSignature());
        assertFalse(handler.hasUntrustAction(false));

        handler.onComplianceInfoChanged(new ComplianceNetworkInfo("mtd.mitmdetection", "10.1.2.3"));

        assertEquals("10.1.2.3", stored("mitmdetectionComplianceRule").getRuleData());
        assertTrue(handler.hasUntrustAction(false));
        assertEquals("END_ACTION_TAKEN", stored("mitmdetectionComplianceRule").getComplianceState());

        handler.onComplianceInfoChanged(new ComplianceNetworkInfo("mtd.mitmdetection", ""));

        assertFalse(handler.hasUntrustAction(false));
        assertEquals("COMPLIANT", stored("mitmdetectionComplianceRule").getComplianceState());

        // a replacement with a negative prompt count is refused and drops the active rule
        handler.applyRules(rules("<name>mtd.mitmdetection</name><signature>sig-2</signature><count>-1</count><interval>5</interval>"));
        assertNull(stored("mitmdetectionComplianceRule"));
    }

    @Test
    public void promptingRuleUntrustsTheDeviceOnlyOnceItsPromptsAreUsedUp() throws Exception {
        ComplianceHandler handler = container.getCommandHelper();
        assertEquals(Integer.valueOf(0), handler.applyRules(rules(
                "<name>mtd.mitmdetection</name><signature>m-1</signature><count>1</count><interval>1</interval><data></data>"
                        + "<quarantineComplianceAction/>")).first);
        handler.onComplianceInfoChanged(new ComplianceNetworkInfo("mtd.mitmdetection", "10.1.2.3"));
        assertFalse(handler.hasUntrustAction(false));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        handler.checkCompliance();
        assertTrue(handler.hasUntrustAction(false));
    }

    @Test
    public void invalidRulesAreRejectedAndARuleMissingFromTheNextProfileIsDropped() throws Exception {
        ComplianceHandler handler = container.getCommandHelper();

        Pair<Integer, String> negativeCount = handler.applyRules(rules(
                "<name>mtd.safewifi</name><signature>w-1</signature><count>-1</count><interval>5</interval>"));
        assertEquals(Integer.valueOf(1), negativeCount.first);
        assertTrue(negativeCount.second, negativeCount.second.contains("invalid prompt count"));

        Pair<Integer, String> noInterval = handler.applyRules(rules(
                "<name>mtd.safewifi</name><signature>w-2</signature><count>3</count><interval>0</interval>"));
        assertEquals(Integer.valueOf(1), noInterval.first);
        assertTrue(noInterval.second, noInterval.second.contains("invalid prompt interval"));

        Pair<Integer, String> wipe = handler.applyRules(rules(
                "<name>mtd.mitmdetection</name><signature>m-1</signature><count>0</count><interval>0</interval>"
                        + "<fullWipeComplianceAction/>"));
        assertEquals(Integer.valueOf(1), wipe.first);
        assertTrue(wipe.second, wipe.second.contains("unrecognised enforcement action"));
        Pair<Integer, String> noContactInterval = handler.applyRules(rules(
                "<name>LastContactTime</name><signature>c-0</signature><count>0</count><interval>0</interval><quarantineComplianceAction/>"));
        assertTrue(noContactInterval.second, noContactInterval.second.contains("out-of-contact rule has invalid interval"));
        Pair<Integer, String> noContactAction = handler.applyRules(rules(
                "<name>LastContactTime</name><signature>c-1</signature><count>0</count><interval>5</interval>"));
        assertTrue(noContactAction.second, noContactAction.second.contains("out-of-contact rule has unrecognised enforcement action"));

        assertEquals(Integer.valueOf(0), handler.applyRules(rules(
                "<name>mtd.mitmdetection</name><signature>m-2</signature><count>2</count><interval>10</interval><data></data>")).first);
        ComplianceRuleProfile prompting = stored("mitmdetectionComplianceRule");
        assertEquals("PROMPT", prompting.getEnforcementAction());
        assertEquals("NOTHING", prompting.getPostPromptEnforcementAction());

        // An info for a rule that was never activated changes nothing.
        handler.onComplianceInfoChanged(new ComplianceNetworkInfo("mtd.safewifi", "open-net"));
        assertEquals(null, stored("mtdinsecurewifidetectedComplianceRule"));

        handler.applyRules(rules());
        assertNull(stored("mitmdetectionComplianceRule"));
    }

    @Test
    public void insecureWifiRuleRecordsTheNetworkNameAndUntrustsTheDevice() throws Exception {
        ComplianceHandler handler = container.getCommandHelper();
        assertEquals(Integer.valueOf(0), handler.applyRules(rules(
                "<name>mtd.safewifi</name><signature>w-1</signature><count>0</count><interval>0</interval>"
                        + "<quarantineComplianceAction/>")).first);

        handler.onComplianceInfoChanged(new ComplianceWifiInfo("mtd.safewifi", "open-net"));

        assertEquals("open-net", stored("mtdinsecurewifidetectedComplianceRule").getRuleData());
        assertTrue(handler.hasUntrustAction(false));
    }

    @Test
    // The personal password's expiry is read on a parent-profile instance, which Robolectric knows no active admin on.
    @Config(shadows = policycontroller.AfwPolicyControllerTest.ShadowUnsetPasswordExpiration.class)
    public void restrictedAppsAreStoredWithoutTheirPatternMarksOnceAndClearedWhenTheRuleIsDropped() throws Exception {
        DirectBootProfile directBoot = container.getDb().getProfileByType(DbEnum.DIRECT_BOOT_DATA);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.UserManager.class)).setManagedProfile(true);
        directBoot.setManagementType("AFW_USER_PRIVACY");
        directBoot.setPlatformActivated(true);
        container.getDb().saveProfile(directBoot);
        reinitialize();
        android.content.pm.PackageInfo bad = new android.content.pm.PackageInfo();
        bad.packageName = "com.bad.app";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(bad);
        ComplianceHandler handler = container.getCommandHelper();
        String restriction = "<name>AppRestrictions</name><signature>r-1</signature><data>"
                + "<item><itemId>AppRestrictions</itemId><stringListValue><value><item>^com\\.bad\\.app$</item></value></stringListValue></item>"
                + "<item><itemId>blacklistedappsinstalled.enforcepersonalside</itemId><booleanValue><value>true</value></booleanValue></item>"
                + "</data>";
        assertEquals(Integer.valueOf(0), handler.applyRules(rules(restriction)).first);
        AppRestrictionRule rule = container.getAppRestrictionRule();
        assertEquals(Arrays.asList("com.bad.app"), rule.getRestrictedApps());
        assertTrue(rule.isRestrictedOnPersonalSide());
        // the work profile hides the restricted app, and shows it again once the rule is dropped
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        assertTrue(dpm.isApplicationHidden(admin, "com.bad.app"));

        assertTrue(handler.applyRules(rules(restriction)).second.contains("Duplicate app restrictions command"));

        handler.applyRules(rules());
        assertTrue(rule.getRestrictedApps().isEmpty());
        assertFalse(dpm.isApplicationHidden(admin, "com.bad.app"));
    }

    @Test
    public void passwordRuleQuarantinesTheDeviceOnlyWithoutASufficientPassword() throws Exception {
        // the work profile the client enrolled: its password policy reads the work password
        enrolledWorkProfile();
        ComplianceHandler handler = container.getCommandHelper();
        assertEquals(Integer.valueOf(0), handler.applyRules(rules(
                "<name>Password</name><signature>p-1</signature><count>0</count><interval>1</interval>"
                        + "<quarantineComplianceAction/>")).first);
        assertEquals("p-1", stored("passwordComplianceRule").getSignature());
        assertTrue(handler.hasUntrustAction(false));
        assertEquals("END_ACTION_TAKEN", stored("passwordComplianceRule").getComplianceState());

        shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class)).setActivePasswordSufficient(true);
        handler.checkCompliance();

        assertFalse(handler.hasUntrustAction(false));
        assertEquals("COMPLIANT", stored("passwordComplianceRule").getComplianceState());

        // a replacement without a prompt interval is refused and the stored rule is dropped
        assertTrue(handler.applyRules(rules("<name>Password</name><signature>p-2</signature><count>0</count><interval>0</interval>"
                + "<quarantineComplianceAction/>")).second.contains("password rule:-> [out-of-compliance rule has invalid prompt interval]"));
        assertNull(stored("passwordComplianceRule"));
    }

    @Test
    @Config(shadows = EnforcementActionsTest.ShadowWipeFlags.class)
    public void passwordRuleWithAWipeActionWipesOnceAndStopsThePoll() throws Exception {
        enrolledWorkProfile();
        EnforcementActionsTest.ShadowWipeFlags.flags = -1;
        ComplianceHandler handler = container.getCommandHelper();
        handler.applyRules(rules("<name>Password</name><signature>p-1</signature><count>0</count><interval>1</interval>"
                + "<fullWipeComplianceAction/>"));
        assertTrue(EnforcementActionsTest.ShadowWipeFlags.flags != -1);

        EnforcementActionsTest.ShadowWipeFlags.flags = -1;
        assertFalse(handler.checkCompliance());
        assertEquals(-1, EnforcementActionsTest.ShadowWipeFlags.flags);
    }

    @Test
    public void passwordRuleWithAnEnterpriseWipeActionUnenrolsOnceAndStopsThePoll() throws Exception {
        DirectBootProfile directBoot = enrolledWorkProfile();
        directBoot.setActivationStatus(state.ActivationState.ACTIVATED);
        container.getDb().saveProfile(directBoot);
        ComplianceHandler handler = container.getCommandHelper();
        // without a sufficient password the enterprise wipe unenrols the device: its activation is reset
        handler.applyRules(rules("<name>Password</name><signature>p-1</signature><count>0</count><interval>1</interval>"
                + "<entWipeComplianceAction/>"));
        assertEquals(state.ActivationState.NOT_ACTIVATED, ((DirectBootProfile) container.getDb().getProfileByType(DbEnum.DIRECT_BOOT_DATA)).getActivationStatus());

        // a later check stops the poll without unenrolling again
        directBoot = container.getDb().getProfileByType(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(state.ActivationState.ACTIVATED);
        container.getDb().saveProfile(directBoot);
        assertFalse(handler.checkCompliance());
        assertEquals(state.ActivationState.ACTIVATED, ((DirectBootProfile) container.getDb().getProfileByType(DbEnum.DIRECT_BOOT_DATA)).getActivationStatus());
    }

    @Test
    public void outOfContactRuleQuarantinesOnceTheServerWasNotReachedForItsInterval() throws Exception {
        ComplianceHandler handler = container.getCommandHelper();
        assertEquals(Integer.valueOf(0), handler.applyRules(rules(
                "<name>LastContactTime</name><signature>c-1</signature><count>0</count><interval>5</interval>"
                        + "<quarantineComplianceAction/>")).first);
        assertFalse(handler.hasUntrustAction(false));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        handler.checkCompliance();
        assertTrue(handler.hasUntrustAction(false));
        assertEquals("5", stored("outOfContactComplianceRule").getMinutesOutOfCompliance());
    }

    /** The compliance screen's report lists the server's breach items with their action and reasons, and the password rule's state. */
    @Test
    public void complianceReportListsTheServersBreachesAndThePasswordRule() throws Exception {
        container.getCommandHelper().applyRules(rules("<name>Password</name><signature>p-1</signature><count>0</count>"
                + "<interval>1</interval><quarantineComplianceAction/>"));
        // the items of the server's device breach command, stored as its handler stores them
        String missing = "metadata.enforcement.application.mandatory.missing";
        BreachProfile breach = container.getDb().getProfileByType(DbEnum.DEVICE_BREACH);
        breach.loadConfigItems(new Persister().read(ItemList.class, "<items>" + item(missing, "true") + item(missing + ".warn", "true")
                + item(missing + ".warn.action", "Install Mail") + item(missing + ".reason", "Mail;Docs")
                + item("metadata.enforcement.compromised", "false") + "</items>").getItem());
        container.getDb().saveProfile(breach);

        Bundle[] answer = new Bundle[1];
        new GetStateJob(new Intent().putExtra("type", StateKey.COMPLIANCE_REPORT.name()).putExtra("ResultReceiver",
                new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        answer[0] = resultData;
                    }
                }), IGNORED, JobPriority.HIGH).run();
        ComplianceReport report = answer[0].getParcelable(StateKey.COMPLIANCE_REPORT.name());

        assertFalse(report.isCompliant());
        Map<ThreatType, ComplianceReportItem> items = new EnumMap<>(ThreatType.class);
        for (ComplianceReportItem item : report.getItems()) {
            items.put(item.getThreatType(), item);
        }
        assertEquals(EnumSet.of(ThreatType.COMPROMISED, ThreatType.MANDATORY_MISSING, ThreatType.PASSWORD), items.keySet());
        // the screen shows an item as compliant when isBlocking(), its action from getSummary() and the work apps button when isResolvable()
        ComplianceReportItem missingApps = items.get(ThreatType.MANDATORY_MISSING);
        assertFalse(missingApps.isBlocking());
        assertEquals("Install Mail", missingApps.getSummary());
        assertEquals(Arrays.asList("Mail", "Docs"), missingApps.getDetails());
        assertTrue(missingApps.isResolvable());
        assertTrue(items.get(ThreatType.COMPROMISED).isBlocking());
        assertFalse(items.get(ThreatType.PASSWORD).isBlocking());
    }

    private static String item(String id, String value) {
        return "<item><itemId>" + id + "</itemId><stringValue><value>" + value + "</value></stringValue></item>";
    }

    private static final Job.CompletionHandler IGNORED = new Job.CompletionHandler() {
        @Override
        public boolean checkGate(boolean background, int priority) {
            return false;
        }

        @Override
        public void complete(JobResult result, boolean reschedule) {
        }
    };

    @Test
    public void sideloadedAppsTheMtdReportsAreRecordedAndUntrustTheDevice() throws Exception {
        ComplianceHandler handler = container.getCommandHelper();
        assertEquals(Integer.valueOf(0), handler.applyRules(rules(
                "<name>mtd.sideload</name><signature>s-1</signature><count>0</count><interval>0</interval>"
                        + "<quarantineComplianceAction/>")).first);
        assertFalse(handler.hasUntrustAction(false));

        // the MTD report as the GT layer fills it (natively) and hands it to the dispatcher; the job it starts saves it
        Application app = RuntimeEnvironment.getApplication();
        ComplianceStatus status = new ComplianceStatus();
        ReflectionHelpers.setField(status, "mComplianceType", "mtd.sideload");
        ReflectionHelpers.setField(status, "mComplianceInfo", "{\"info\":[{\"packageName\":\"com.side.loaded\"}]}");
        JobDispatcher.getInstance().onMtdComplianceStatus(app, status);
        Intent job = shadowOf(app).getNextStartedService();
        while (!"STATE_SAVE_JOB".equals(job.getStringExtra("IntentType"))) {
            job = shadowOf(app).getNextStartedService();
        }
        new JobFactory(app, container).createIntentJob(job, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }).run();

        assertEquals("com.side.loaded", stored("sideloadComplianceRule").getRuleData());
        assertTrue(handler.hasUntrustAction(false));
        assertEquals("END_ACTION_TAKEN", stored("sideloadComplianceRule").getComplianceState());
    }
}
