package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

/**
 * The state of the Bluetooth connection to a device.
 */
public enum BluetoothConnectionStatus {
    AUTO_CONNECT_ERROR,
    CONNECTED,
    DISCONNECTED,
    DISCOVERED,
    NON_DISCOVERABLE;
}
