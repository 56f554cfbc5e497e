package deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.DeviceIdHelper;
import app.device2.NetworkException;

import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.DeviceStatus;
import com.brarovia.mdm.v1.dto.HardwareInfo;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.GeoLocationProfile;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.TransportException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import state.ActivationState;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device reports as ServiceContainer's DeviceInfoManager builds and sends them; the server side is a
 * recording MDMInterface.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoManagerTest {

    private final List<Object> sent = new ArrayList<>();
    private Exception failure;
    private int attempts;
    private DeviceInfoManager manager;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ServiceContainer.getInstance().initialize(context, true);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // What activation leaves in the database: the direct boot data with its token, the server's capabilities.
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setToken("0a1b-2c3d");
        directBoot.setManagementType("USER_PRIVACY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfile(DbEnum.SERVER_CAPABILITIES));
        manager = ServiceContainer.getInstance().getDeviceInfoSender();
    }

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    private MDMInterface server() {
        return (MDMInterface) Proxy.newProxyInstance(MDMInterface.class.getClassLoader(), new Class<?>[] {MDMInterface.class},
                (proxy, method, args) -> {
                    attempts++;
                    if (failure != null) {
                        throw failure;
                    }
                    sent.add(args[0]);
                    return null;
                });
    }

    private static Map<String, String> items(List<ConfigItem> list) {
        Map<String, String> map = new HashMap<>();
        for (ConfigItem item : list) {
            map.put(item.getItemId(), BDMIUtils.getItemValueString(item));
        }
        return map;
    }

    private Pair<Boolean, DeviceInfoResult> send(boolean alwaysSend, DeviceReporter.InfoType... types) {
        return manager.sendInfoWithInterface(Arrays.asList(types), alwaysSend, server());
    }

    @Test
    public void statusAndHardwareReportsAreBuiltFromTheDeviceAndSentOnlyWhenChanged() {
        shadowOf((BatteryManager) RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.KeyguardManager.class)).setIsKeyguardSecure(true);

        Pair<Boolean, DeviceInfoResult> result = send(false, DeviceReporter.InfoType.DEVICE_STATUS,
                DeviceReporter.InfoType.HARDWARE_INFO);

        assertTrue(result.first);
        assertEquals(DeviceInfoResult.ResultCode.SUCCESS, result.second.getResultCode());
        assertEquals(2, sent.size());
        Map<String, String> status = items(((DeviceStatus) sent.get(0)).getItem());
        assertEquals("80.0", status.get("device.batterylevel"));
        assertTrue(status.containsKey("device.ram.free"));
        assertEquals("true", status.get("device.password.state"));
        Map<String, String> hardware = items(((HardwareInfo) sent.get(1)).getItem());
        assertEquals(android.os.Build.MODEL, hardware.get("device.model.name"));
        assertEquals(String.valueOf(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels),
                hardware.get("device.screen.width"));
        assertEquals(manager.getDeviceUuid(), hardware.get("device.udid"));

        // Nothing changed: nothing is sent again.
        sent.clear();
        assertFalse(send(false, DeviceReporter.InfoType.DEVICE_STATUS, DeviceReporter.InfoType.HARDWARE_INFO).first);
        assertTrue(sent.isEmpty());
    }

    private void setFreeMemory(long megabytes) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = megabytes * 1024 * 1024;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
    }

    @Test
    public void withoutServerThresholdsFreeMemoryIsRoundedSoASmallChangeIsNotSentAgain() {
        setFreeMemory(1500);
        assertTrue(send(false, DeviceReporter.InfoType.DEVICE_STATUS).first);
        // 1500 MB rounded down to StorageType's default RAM threshold of 128 MB.
        assertEquals("1408.0", items(((DeviceStatus) sent.get(0)).getItem()).get("device.ram.free"));

        setFreeMemory(1510);
        assertFalse(send(false, DeviceReporter.InfoType.DEVICE_STATUS).first);
    }

    @Test
    public void failedReportStopsAnAlwaysSendRunAndIsSentAgainNextTime() {
        // What the transport throws for an unreadable answer; enrolment reads the code from the result.
        failure = new TransportException(ErrorCode.ERROR_SERVER_INVALID_DATA, TransportException.ErrorType.GENERIC_ERROR, "refused");
        Pair<Boolean, DeviceInfoResult> refused = send(true, DeviceReporter.InfoType.DEVICE_STATUS,
                DeviceReporter.InfoType.HARDWARE_INFO);
        assertTrue(refused.first);
        assertEquals(DeviceInfoResult.ResultCode.GENERIC_ERROR, refused.second.getResultCode());
        assertEquals(ErrorCode.ERROR_SERVER_INVALID_DATA, refused.second.getServerError());
        assertEquals(1, attempts);

        failure = new NetworkException("offline");
        assertEquals(DeviceInfoResult.ResultCode.GENERIC_ERROR,
                send(true, DeviceReporter.InfoType.DEVICE_STATUS, DeviceReporter.InfoType.HARDWARE_INFO).second.getResultCode());
        assertEquals(2, attempts);

        // What the transport throws for a 410: the server no longer knows the device.
        failure = new TransportException(ErrorCode.ERROR_MDM_ERROR, TransportException.Reason.PERIMETER_GONE,
                TransportException.ErrorType.GENERIC_ERROR, "GONE");
        assertEquals(DeviceInfoResult.ResultCode.GONE, send(false, DeviceReporter.InfoType.DEVICE_STATUS).second.getResultCode());

        // What the transport throws for a 401: the device must authenticate again.
        failure = new TransportException(ErrorCode.ERROR_MDM_ERROR, TransportException.Reason.REQUEST_UNAUTHORIZED,
                TransportException.ErrorType.GENERIC_ERROR, "UNAUTHORIZED");
        assertEquals(DeviceInfoResult.ResultCode.UNAUTHORIZED, send(false, DeviceReporter.InfoType.DEVICE_STATUS).second.getResultCode());

        failure = null;
        assertTrue(send(true, DeviceReporter.InfoType.DEVICE_STATUS).first);
        assertTrue(sent.get(0) instanceof DeviceStatus);
    }

    @Test
    public void aDeclinedLocationRequestIsReportedAsRejected() {
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfile(DbEnum.GEOLOCATION_PROFILE));
        ServiceContainer.getInstance().getLocationTracker().setAcceptance(GeoLocationProfile.AcceptState.DECLINED);

        assertTrue(send(false, DeviceReporter.InfoType.DEVICE_STATUS).first);
        assertEquals("REJECTED", items(((DeviceStatus) sent.get(0)).getItem()).get("device.stat.geolocation"));
    }

    /** Without the phone-state permission the hardware report is still sent and the user is asked for it. */
    @Test
    public void aHardwareReportWithoutThePhoneStatePermissionAsksForIt() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        ServiceContainer.getInstance().getPlatformManager().getNotifier().createNotificationChannels();

        assertTrue(send(false, DeviceReporter.InfoType.HARDWARE_INFO).first);
        assertEquals("", items(((HardwareInfo) sent.get(0)).getItem()).get("device.imei"));
        assertNotNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(16));
    }

    @Test
    public void anInstalledTestOnlyAppIsReportedAsACompromisedDevice() {
        assertTrue(send(false, DeviceReporter.InfoType.DEVICE_STATUS).first);
        assertEquals("false", items(((DeviceStatus) sent.get(0)).getItem()).get("device.management.enabled"));

        ApplicationInfo testOnly = new ApplicationInfo();
        testOnly.packageName = "com.example.testonly";
        testOnly.flags = ApplicationInfo.FLAG_TEST_ONLY;
        PackageInfo installed = new PackageInfo();
        installed.packageName = testOnly.packageName;
        installed.applicationInfo = testOnly;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        sent.clear();

        assertTrue(send(false, DeviceReporter.InfoType.DEVICE_STATUS).first);
        Map<String, String> status = items(((DeviceStatus) sent.get(0)).getItem());
        assertEquals("true", status.get("device.management.enabled"));
        // The installed-app scan's own code.
        assertEquals("70", status.get("device.management.state.response"));
    }

    @Test
    public void aZeroSerialIsNotAnIdentifierSoTheSecureIdComesFromTheAndroidId() {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setDeviceSerialNumber("00000000");
        db.saveProfile(directBoot);

        assertEquals(DeviceIdHelper.getSecureDeviceId("9774d56d682e549c"), manager.getDeviceUuid());
    }
}
