package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

/**
 * Told by the BluetoothLEService of connection changes and of peripherals found while scanning.
 */
public interface BluetoothLEListener {

    void onConnectionChanged(BluetoothLEConnectionResult connectionResult);

    void scannedPeripheral(BluetoothConnectionDetail detail, NamedBluetoothDevice device);
}
