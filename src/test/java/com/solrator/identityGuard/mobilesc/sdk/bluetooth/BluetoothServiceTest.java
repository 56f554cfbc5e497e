package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.BluetoothLEConnectionResult;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.BluetoothLEService;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.HexUtil;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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
        assertTrue(bluetooth.isClassic(bluetooth.getBTDevices().get(0)));

        bluetooth.removeBTDevice("00:11:22:33:44:55");
        assertFalse(bluetooth.isDeviceInStore("00:11:22:33:44:55"));
    }

    /** The device's Bluetooth adapter, switched on, on a device with Bluetooth LE and the client's Bluetooth permissions. */
    private static BluetoothAdapter enabledLeAdapter(Application app) {
        LogHelper.initLogger("test");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    @After
    public void dropBleSingleton() {
        ReflectionHelpers.setStaticField(BluetoothLEService.class, "instance", null);
    }

    @Test
    public void leReaderAsksForTheAtrAndTheGattServiceAnswersIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = enabledLeAdapter(app);
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        BluetoothServiceInterface bluetooth = (BluetoothServiceInterface) service.onBind(null);
        List<BluetoothConnectionDetail> events = new ArrayList<>();
        bluetooth.addListener(new BluetoothServiceListener() {
            public void serviceEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, NamedBluetoothDevice device) { events.add(detail); }
            public void signalStrengthEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int value) { }
            public void scannedPeripheral(BluetoothConnectionDetail detail, NamedBluetoothDevice device) { }
        });
        bluetooth.initializeBLEComponents();

        // The reader's GATT service: auth (ff00) and open (ff01) characteristics with their client config descriptors.
        BluetoothGattService readerService = new BluetoothGattService(UUID.fromString("F56A99D9-C330-416C-98BF-9F5E05EDCD7C"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic auth = new BluetoothGattCharacteristic(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic open = new BluetoothGattCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] {auth, open}) {
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), BluetoothGattDescriptor.PERMISSION_WRITE));
            readerService.addCharacteristic(c);
        }
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(reader).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(readerService));

        FutureTask<BluetoothLEConnectionResult> connecting = new FutureTask<>(() ->
                BluetoothLEService.getInstance(app).connect(reader.getAddress(), new JavaScriptCredential(), false));
        new Thread(connecting).start();
        for (int i = 0; i < 500 && shadowOf(reader).getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(reader).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();

        // The reader sends CmdRequestATR (type 4, empty body) on the auth characteristic.
        BluetoothGatt gatt = shadowOf(reader).getBluetoothGatts().get(0);
        auth.setValue(HexUtil.fromHexString("00020004"));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, auth);
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothLEConnectionResult result = connecting.get(5, TimeUnit.SECONDS);
        assertEquals(BluetoothConnectionStatus.CONNECTED, result.getStatus());
        assertArrayEquals(HexUtil.fromHexString("001B00043BFF1300008131FE4580F9A0000003080000100053454E5429"),
                shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(events.contains(BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED));

        // A command type the service does not know (0x63) is answered with the bad-command reply (type 9).
        auth.setValue(HexUtil.fromHexString("00020063"));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, auth);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertArrayEquals(HexUtil.fromHexString("00020009"), shadowOf(gatt).getLatestWrittenBytes());

        // The link drops with GATT error 133: the service connects again instead of reporting the loss.
        shadowOf(reader).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(reader).getBluetoothGatts().size());

        // A drop with any other error (8, link timeout) ends the link: the listeners hear the reader is not reachable.
        shadowOf(reader).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains(BluetoothConnectionDetail.DEVICE_NOT_REACHABLE));
    }

    @Test
    public void leReaderThatNeverAnswersIsReportedNotReachableOnceTheConnectionTimesOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = enabledLeAdapter(app);
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
        FutureTask<BluetoothLEConnectionResult> connecting = new FutureTask<>(() ->
                BluetoothLEService.getInstance(app).connect(reader.getAddress(), new JavaScriptCredential(), false));
        Thread worker = new Thread(connecting);
        worker.start();
        // wait until connect() waits, so that its connection timer is posted before the clock moves on
        for (int i = 0; i < 500 && (shadowOf(reader).getBluetoothGatts().isEmpty() || worker.getState() != Thread.State.WAITING); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The reader never answers: after 30 s the wait ends with the reader reported not reachable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        BluetoothLEConnectionResult result = connecting.get(5, TimeUnit.SECONDS);
        assertEquals(BluetoothConnectionStatus.DISCONNECTED, result.getStatus());
        assertEquals(BluetoothConnectionDetail.DEVICE_NOT_REACHABLE, result.getDetail());
    }
}
