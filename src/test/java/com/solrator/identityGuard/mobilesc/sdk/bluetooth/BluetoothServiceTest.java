package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    @Test
    public void pairedReaderIsKeptOnceInTheOptionsStore() {
        LogHelper.initLogger("test");
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        BluetoothServiceInterface bluetooth = (BluetoothServiceInterface) service.onBind(null);
        NamedBluetoothDevice reader = new NamedBluetoothDevice(null, "Reader", "00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC);

        bluetooth.addBTDevice(reader);
        bluetooth.addBTDevice(reader);

        assertEquals(1, bluetooth.getBTDevices().size());
        assertTrue(bluetooth.isDeviceInStore("00:11:22:33:44:55"));
        assertTrue(bluetooth.isClassic(reader));

        bluetooth.removeBTDevice("00:11:22:33:44:55");
        assertFalse(bluetooth.isDeviceInStore("00:11:22:33:44:55"));
    }
}
