package deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.PermissionDeclinedException;
import app.device.DeviceInfo;

import com.garrobex.emalib.util.BdmiException;
import com.garrobex.emalib.util.MdmException;
import com.garrobex.emalib.util.ServerException;

/** The device values the status and hardware reports read, and how a server refusal reaches them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceReportValuesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceInfoImpl deviceInfo = new DeviceInfoImpl(context);

    @Test
    public void storageValuesAreNumericStringsTheStatusReportParses() {
        DeviceInfo.StorageInfo info = deviceInfo.getStorageInfo(128, 1024, 1024);
        Float.parseFloat(info.ramFree);
        Float.parseFloat(info.appFreeDataSpace);
        Float.parseFloat(info.memcardFree);
        Float.parseFloat(info.memcardSize);
    }

    @Test
    public void batteryLevelIsRoundedDownToTheThreshold() {
        shadowOf((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        assertEquals(55f, deviceInfo.batteryLevelPercent(5), 0f);
        assertEquals(57f, deviceInfo.batteryLevelPercent(0), 0f);
    }

    @Test
    public void cameraInfoWithoutCameraPermissionIsDeclined() {
        try {
            deviceInfo.getCameraInfo();
            fail("expected PermissionDeclinedException");
        } catch (PermissionDeclinedException e) {
            assertEquals(Manifest.permission.CAMERA, e.getPermission());
        }
    }

    @Test
    public void serverRefusalReachesReportersAsBdmiReason() {
        BdmiException gone = new ServerException(ServerException.Reason.PERIMETER_GONE, "gone");
        assertEquals(BdmiException.Reason.PERIMETER_GONE, gone.type);
        BdmiException mdm = new MdmException("failed");
        assertTrue(mdm instanceof ServerException);
        assertEquals(BdmiException.Reason.SERVER_ERROR, mdm.type);
    }
}
