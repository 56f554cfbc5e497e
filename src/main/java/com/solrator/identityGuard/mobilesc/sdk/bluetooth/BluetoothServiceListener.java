package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

/**
 * Told by the BluetoothService of connection events, signal strength and scanned peripherals.
 */
public interface BluetoothServiceListener {

    void serviceEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, NamedBluetoothDevice device);

    void signalStrengthEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int value);

    void scannedPeripheral(BluetoothConnectionDetail detail, NamedBluetoothDevice device);
}
