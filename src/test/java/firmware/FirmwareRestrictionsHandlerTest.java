package firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.result.JobResult;

import com.garrobex.ema.service.EMAService;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.ItemLists;
import com.brarovia.mdm.v1.dto.SRRestrictions;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.SrRestrictionsProfile;
import com.garrobex.emalib.util.BDMIUtils;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.lang.reflect.Field;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import state.ActivationState;

/**
 * SR restrictions of an AFW work-space device without a Knox licence, as ServiceContainer's handler stores them:
 * the OS rule becomes the system update policy, and no firmware (FOTA) is asked of Knox.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRestrictionsHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private Db db;
    private FirmwareRestrictionsHandler handler;

    @Before
    public void setUp() {
        ShadowBuild.setModel("SM-G991B");
        ShadowSystemProperties.override("ro.csc.sales_code", "XAA");
        db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);
        // The platform takes the management type at its creation: the container is made again, as after an activation.
        ServiceContainer.reinitialize();
        db = ServiceContainer.getInstance().getDb();
        handler = ServiceContainer.getInstance().getFotaRestrictionsHandler();
    }

    @Before
    public void forgetEarlierKnoxRequests() throws Exception {
        knoxRecord().clear();
    }

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    private static ItemList rule(String model, String csc, String firmware) {
        ItemList rule = new ItemList();
        rule.getItem().add(BDMIUtils.createConfigItem("deviceModelName", model));
        rule.getItem().add(BDMIUtils.createConfigItem("cscCode", csc));
        rule.getItem().add(BDMIUtils.createConfigItem("targetFirmwareString", firmware));
        return rule;
    }

    /** OS rules sent besides the rule for all models. */
    private final List<ItemList> modelOsRules = new ArrayList<>();

    /** The server's SR restrictions: the Knox ids, the firmware rules and an OS rule postponing updates on all models. */
    private SRRestrictions restrictions(ItemList... rules) {
        ItemLists firmwareRules = new ItemLists();
        for (ItemList rule : rules) {
            firmwareRules.getItems().add(rule);
        }
        ItemList osRule = new ItemList();
        osRule.getItem().add(BDMIUtils.createConfigItem("deviceModelName", "All"));
        osRule.getItem().add(BDMIUtils.createConfigItem("OSVersion", "1"));
        osRule.getItem().add(BDMIUtils.createConfigItem("Rule", "2"));
        osRule.getItem().add(BDMIUtils.createConfigItem("maintainWindowStart", "-1"));
        osRule.getItem().add(BDMIUtils.createConfigItem("maintainWindowEnd", "-1"));
        ItemLists osRules = new ItemLists();
        osRules.getItems().add(osRule);
        osRules.getItems().addAll(modelOsRules);
        ItemList items = new ItemList();
        items.getItem().add(BDMIUtils.createConfigItem("mdmId", "m1"));
        items.getItem().add(BDMIUtils.createConfigItem("customerId", "c2"));
        items.getItem().add(BDMIUtils.createConfigItem("groupId", "g3"));
        items.getItem().add(BDMIUtils.createConfigItem("deviceFirmwareRules", firmwareRules));
        items.getItem().add(BDMIUtils.createConfigItem("deviceOSRules", osRules));
        return new SRRestrictions() {
            {
                restrictions = items;
            }
        };
    }

    private SrRestrictionsProfile profile() {
        return (SrRestrictionsProfile) db.getProfile(DbEnum.SR_RESTRICTIONS);
    }

    /**
     * The Knox restriction policy's record of what it was asked (the stand-in keeps it, keyed
     * "AllowedFOTAVersion:" + firmware, and has no reader for it).
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> knoxRecord() throws Exception {
        RestrictionPolicy policy = EnterpriseDeviceManager.getInstance(app).getRestrictionPolicy();
        Field values = RestrictionPolicy.class.getDeclaredField("values");
        values.setAccessible(true);
        return (Map<String, Object>) values.get(policy);
    }

    private Bundle allowedFirmware(String firmware) throws Exception {
        return (Bundle) knoxRecord().get("AllowedFOTAVersion:" + firmware);
    }

    private static Intent efotaResult(int status) {
        return new Intent().putExtra("com.samsung.android.knox.intent.extra.UPDATE_FOTA_VERSION_STATUS", status);
    }

    @Test
    public void osRuleBecomesTheSystemUpdatePolicyAndNoFirmwareIsRequestedFromKnox() throws Exception {
        handler.onRestrictionsReceived(restrictions(rule("SM-G991B", "XAA", "G991BXXU5")));

        assertEquals(SystemUpdatePolicy.TYPE_POSTPONE, dpm.getSystemUpdatePolicy().getPolicyType());
        // The firmware rule for this model and carrier is kept but never sent to Knox.
        assertNull(allowedFirmware("G991BXXU5"));
        assertEquals(-1, profile().getKnoxResultStatus());
    }

    /** A freeze period (start day and length in days) sent with the OS rule is added to the system update policy. */
    @Test
    public void freezePeriodsOfTheRestrictionsFreezeSystemUpdates() throws Exception {
        SRRestrictions restrictions = restrictions();
        ItemList period = new ItemList();
        period.getItem().add(BDMIUtils.createConfigItem("startMonth", "12"));
        period.getItem().add(BDMIUtils.createConfigItem("startDay", "20"));
        period.getItem().add(BDMIUtils.createConfigItem("duration", "15"));
        ItemLists periods = new ItemLists();
        periods.getItems().add(period);
        restrictions.getRestrictions().getItem().add(BDMIUtils.createConfigItem("freezePeriods", periods));

        handler.onRestrictionsReceived(restrictions);

        List<FreezePeriod> frozen = dpm.getSystemUpdatePolicy().getFreezePeriods();
        assertEquals(1, frozen.size());
        assertEquals(MonthDay.of(12, 20), frozen.get(0).getStart());
        assertEquals(MonthDay.of(1, 3), frozen.get(0).getEnd());
    }

    @Test
    public void anOsRuleForThisModelWinsOverTheRuleForAllModels() throws Exception {
        ItemList modelRule = new ItemList();
        modelRule.getItem().add(BDMIUtils.createConfigItem("deviceModelName", android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL));
        modelRule.getItem().add(BDMIUtils.createConfigItem("OSVersion", "1"));
        modelRule.getItem().add(BDMIUtils.createConfigItem("Rule", "1"));
        modelRule.getItem().add(BDMIUtils.createConfigItem("maintainWindowStart", "-1"));
        modelRule.getItem().add(BDMIUtils.createConfigItem("maintainWindowEnd", "-1"));
        modelOsRules.add(modelRule);

        handler.onRestrictionsReceived(restrictions());

        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC, dpm.getSystemUpdatePolicy().getPolicyType());
    }

    @Test
    public void simChangeReappliesNothing() throws Exception {
        handler.onRestrictionsReceived(restrictions());
        dpm.setSystemUpdatePolicy(new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"), null);

        handler.applyRestrictions(true);

        assertNull(dpm.getSystemUpdatePolicy());
    }

    @Test
    public void aSimThatIsNotReadyYetReappliesNothing() throws Exception {
        handler.onRestrictionsReceived(restrictions());
        dpm.setSystemUpdatePolicy(new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"), null);

        JobResult[] outcome = new JobResult[1];
        Intent simChanged = new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "NOT_READY");
        new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(simChanged, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
                outcome[0] = result;
            }
        }).run();

        assertEquals(JobResult.FINISHED, outcome[0]);
        assertNull(dpm.getSystemUpdatePolicy());
    }

    @Test
    public void onlySuccessAndKnownFailureCodesAreStored() throws Exception {
        handler.onRestrictionsReceived(restrictions(rule("SM-G991B", "XAA", "G991BXXU5")));

        handler.onEfotaResult(efotaResult(3));
        assertEquals(-1, profile().getKnoxResultStatus());

        handler.onEfotaResult(efotaResult(4));
        assertEquals(4, profile().getKnoxResultStatus());
    }

    @Test
    public void inFullControlTheDeviceOwnerForwardsKnoxsResultToTheOtherUsersService() throws Exception {
        handler.onRestrictionsReceived(restrictions(rule("SM-G991B", "XAA", "G991BXXU5")));
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        db.saveProfile(directBoot);
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        // Once activated, the personal side's own activation screen is turned off.
        ServiceContainer.getInstance().getPlatformManager().disablePersonalCsrActivity();
        // The other user's EMAService, where the client is not the device owner; only the parcels reach it.
        IBinder service = Robolectric.buildService(EMAService.class).create().get().onBind(new Intent());
        IBinder otherUser = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                shadowOf(dpm).setDeviceOwner(null);
                return service.transact(code, data, reply, flags);
            }
        };
        shadowOf(dpm).setBindDeviceAdminTargetUsers(Collections.singletonList(Process.myUserHandle()));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EMAService.class), otherUser);

        // Knox's broadcast, run as the dispatcher runs it; the bind is answered on the main looper.
        Intent knoxResult = efotaResult(4).setAction("com.samsung.android.knox.intent.action.UPDATE_FOTA_VERSION_RESULT");
        Job job = new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(knoxResult, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        });
        CompletableFuture.runAsync(job);
        long end = System.currentTimeMillis() + 10000;
        while (profile().getKnoxResultStatus() != 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // The other side's result job stored the status the device owner received.
        assertEquals(4, profile().getKnoxResultStatus());
    }

    @Test
    public void unassignedRestrictionsClearTheSystemUpdatePolicyAndTheProfile() throws Exception {
        handler.onRestrictionsReceived(restrictions(rule("SM-G991B", "XAA", "G991BXXU5")));

        handler.onRestrictionsReceived(null);

        assertNull(profile());
        assertNull(dpm.getSystemUpdatePolicy());
        // Knox, never asked for a firmware, is not asked to unregister one either.
        assertFalse(knoxRecord().containsKey("AllowedFOTAVersion:null"));
    }
}
