package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

/**
 * The outcome of a BLE connection change: its status and detail, the device, and the GATT status
 * code given when the link was dropped.
 */
public class BluetoothLEConnectionResult
{
    private final BluetoothConnectionStatus status;
    private final BluetoothConnectionDetail detail;
    private final NamedBluetoothDevice device;
    private final int gattStatus;

    static class Builder
    {
        private BluetoothConnectionStatus status;
        private BluetoothConnectionDetail detail;
        private NamedBluetoothDevice device;
        private int disconnectReason;

        public Builder setStatus(BluetoothConnectionStatus status)
        {
            this.status = status;
            return this;
        }

        public Builder setDetail(BluetoothConnectionDetail detail)
        {
            this.detail = detail;
            return this;
        }

        public Builder setDevice(NamedBluetoothDevice device)
        {
            this.device = device;
            return this;
        }

        public Builder setDisconnectReason(int disconnectReason)
        {
            this.disconnectReason = disconnectReason;
            return this;
        }

        public BluetoothLEConnectionResult build()
        {
            return new BluetoothLEConnectionResult(status, detail, device, disconnectReason);
        }
    }

    private BluetoothLEConnectionResult(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, NamedBluetoothDevice device, int gattStatus)
    {
        this.status = status;
        this.detail = detail;
        this.device = device;
        this.gattStatus = gattStatus;
    }

    public BluetoothConnectionStatus getStatus()
    {
        return status;
    }

    public BluetoothConnectionDetail getDetail()
    {
        return detail;
    }

    public NamedBluetoothDevice getDevice()
    {
        return device;
    }

    public int getGattStatus()
    {
        return gattStatus;
    }
}
