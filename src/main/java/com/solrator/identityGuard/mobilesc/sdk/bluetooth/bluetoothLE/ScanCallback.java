/*
 * Receives scan events, either as a built ScanResult through one method or as a peer's connection
 * detail paired with its named device through the other.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

public interface ScanCallback
{
    void onScanResult(ScanResult scanResult);
    void scannedPeripheral(BluetoothConnectionDetail peer, NamedBluetoothDevice device);
}
