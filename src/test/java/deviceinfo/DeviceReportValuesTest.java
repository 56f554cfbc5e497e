package deviceinfo;

import static org.junit.Assert.assertEquals;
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

/** The device values the status and hardware reports read. */
@RunWith(RobolectricTestRunner.class)
public class DeviceReportValuesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceInfoImpl deviceInfo = new DeviceInfoImpl(context);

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
}
