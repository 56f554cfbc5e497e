package com.solrator.identityGuard.mobilesc.sdk.model;

import android.bluetooth.BluetoothAdapter;

/**
 * Whether a Bluetooth device can be reached over Bluetooth LE from this phone.
 */
class ProxySettings {

    /**
     * True when this phone has a Bluetooth adapter and the address is a valid Bluetooth address.
     */
    static boolean supportsLowEnergy(String address) {
        return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.checkBluetoothAddress(address);
    }
}
