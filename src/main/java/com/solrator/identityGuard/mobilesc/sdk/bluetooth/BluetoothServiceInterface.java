package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

import java.util.List;

/**
 * The API of the BluetoothService that its binder offers to bound clients.
 */
public interface BluetoothServiceInterface {

    List<NamedBluetoothDevice> getBLEScannedPeripherals();

    List<NamedBluetoothDevice> getBTDevices();

    void addBTDevice(NamedBluetoothDevice device);

    void clearBTDeviceStore();

    boolean isClassic(NamedBluetoothDevice device);

    BluetoothTask getBluetoothServiceFinder();

    boolean isDeviceInStore(String address);

    List<NamedBluetoothDevice> getBondedDevices();

    int getRssiConnectionThreshold(NamedBluetoothDevice device);

    boolean enableMonitorRSSI();

    void disableMonitorRSSI();

    void setRssiConnectionThreshold(NamedBluetoothDevice device, int rssi);

    void removeRssiConnectionThreshold(String address);

    void removeBTDevice(String address);

    NamedBluetoothDevice getBoundDevice();

    NamedBluetoothDevice getConnectedDevice();

    void addListener(BluetoothServiceListener l);

    void removeAllListeners();

    void removeListener(BluetoothServiceListener l);

    void stopScanning();

    void startScanning();

    void startBLEScanning();

    void stopBLEScanning();

    boolean isBLESupported();

    void initializeBLEComponents();

    void connect();

    void startDiscovery(String address);

    void stopDiscovery();

    boolean isAutoConnectEnabled();

    void setAutoConnectEnabled(boolean enabled);

    boolean isAutoConnectDisabledForSession();

    void setAutoConnectDisabledForSession(boolean disabled);

    void bind(NamedBluetoothDevice autoConnectDevice, boolean auto);

    void unBind();

    void closeConnection(NamedBluetoothDevice device);

    SmartCredential getCurrentIdentity();

    void setCurrentIdentity(SmartCredential smartCredential);
}
