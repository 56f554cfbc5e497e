package com.garrobex.ema.service.core.srrestrictions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;

import app.ServiceContainer;

import com.brarovia.mdm.v1.dto.SRRestrictions;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.time.MonthDay;

import state.ActivationState;
import x1.XmlPayloadUtils;

/**
 * SR restrictions on a full-control device owner without a Knox licence: the server's OS rules
 * are kept, the rule for this device's OS version is picked and applied as the system update policy.
 */
@RunWith(RobolectricTestRunner.class)
public class SrRestrictionsManagerTest {

    private DevicePolicyManager dpm;
    private SrRestrictionsManager manager;
    private Db db;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(context,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Shadows.shadowOf(dpm).setActiveAdmin(admin);
        Shadows.shadowOf(dpm).setDeviceOwner(admin);
        Db startDb = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = startDb.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        directBoot.setPlatformActivated(true);
        startDb.saveProfile(directBoot);
        // The platform takes its management type at creation: the container is made anew, as after an activation.
        ServiceContainer.reinitialize();
        ServiceContainer container = ServiceContainer.getInstance();
        db = container.getDb();
        manager = new SrRestrictionsManager(db, container.getPlatformManager(), container.getJobScheduler(),
                container.getServiceConnection());
    }

    @After
    public void tearDown() {
        new ServiceContainer() {{
            instance = new ServiceContainer() { };
        }};
    }

    private static String item(String id, String value) {
        return "<item><itemId>" + id + "</itemId><stringValue><value>" + value + "</value></stringValue></item>";
    }

    private static String osRule(String model, String osVersion, int rule, int start, int end) {
        return "<items>" + item("deviceModelName", model) + item("OSVersion", osVersion) + item("Rule", String.valueOf(rule))
                + item("maintainWindowStart", String.valueOf(start)) + item("maintainWindowEnd", String.valueOf(end)) + "</items>";
    }

    private static SRRestrictions restrictions(String... rules) {
        StringBuilder xml = new StringBuilder("<sRRestrictions><restrictions><item><itemId>deviceOSRules</itemId>"
                + "<itemListsValue><value>");
        for (String rule : rules) {
            xml.append(rule);
        }
        xml.append("</value></itemListsValue></item></restrictions></sRRestrictions>");
        return XmlPayloadUtils.fromXml(SRRestrictions.class, xml.toString());
    }

    @Test
    public void osRuleForThisDeviceBecomesTheSystemUpdatePolicy() throws Exception {
        // The highest rule version below the device's OS version wins; a rule for a later OS never applies.
        manager.handleRestrictionsUpdate(restrictions(osRule("All", "1", 2, -1, -1),
                osRule("All", "10", 1, 120, 300), osRule("All", "99", 2, -1, -1)));

        SystemUpdatePolicy policy = dpm.getSystemUpdatePolicy();
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_WINDOWED, policy.getPolicyType());
        assertEquals(120, policy.getInstallWindowStart());
        assertEquals(300, policy.getInstallWindowEnd());
    }

    @Test
    public void freezePeriodOfTheRestrictionsIsSetOnTheSystemUpdatePolicy() throws Exception {
        // Ten days from March 25th end on April 3rd.
        String xml = "<sRRestrictions><restrictions><item><itemId>deviceOSRules</itemId><itemListsValue><value>"
                + osRule("All", "1", 1, 120, 300) + "</value></itemListsValue></item>"
                + "<item><itemId>freezePeriods</itemId><itemListsValue><value><items>" + item("startMonth", "3")
                + item("startDay", "25") + item("duration", "10") + "</items></value></itemListsValue></item>"
                + "</restrictions></sRRestrictions>";

        manager.handleRestrictionsUpdate(XmlPayloadUtils.fromXml(SRRestrictions.class, xml));

        FreezePeriod period = dpm.getSystemUpdatePolicy().getFreezePeriods().get(0);
        assertEquals(MonthDay.of(3, 25), period.getStart());
        assertEquals(MonthDay.of(4, 3), period.getEnd());
    }

    @Test
    public void onAndroid10WithAWorkProfileTheRuleGoesToThePersonalSideService() {
        // Full-control jobs run once the personal side is disabled; the work profile beside it is still there.
        ServiceContainer.getInstance().getPlatformManager().disablePersonalCsrActivity();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(UserManager.class))
                .addUserProfile(UserHandle.of(10));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            // The stand-in device offers no user to bind the personal side's service on.
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> manager.handleRestrictionsUpdate(restrictions(osRule("All", "1", 2, -1, -1))));
            assertTrue(e.getMessage().contains("device admin target user"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        assertNull(dpm.getSystemUpdatePolicy());
    }

    @Test
    public void unassignedRestrictionsClearThePolicyAndTheProfile() throws Exception {
        manager.handleRestrictionsUpdate(restrictions(osRule("All", "1", 2, -1, -1)));
        assertEquals(SystemUpdatePolicy.TYPE_POSTPONE, dpm.getSystemUpdatePolicy().getPolicyType());

        manager.handleRestrictionsUpdate(null);

        assertNull(dpm.getSystemUpdatePolicy());
        assertNull(db.getProfile(DbEnum.SR_RESTRICTIONS));
    }
}
