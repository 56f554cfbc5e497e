/*
 * Holds one scan outcome, assembled through the nested Builder. The Builder's setters record
 * status, connection detail, RSSI and device in any order and can be chained, and build() hands
 * these values to the private constructor. That constructor is private and the Builder is
 * package-private, so results are created only inside this package, and their fields are not
 * reassigned after construction.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

/**
 * Holds the result of a scan: its status and the various details
 * associated with the connection (the device found, the RSSI, etc.)
 *
 */
public class ScanResult
{
    private BluetoothConnectionDetail detail;
    private BluetoothConnectionStatus status;
    private int rssi;
    private NamedBluetoothDevice device;

    /**
     * Any value left unset reaches the result as null, or as 0 for rssi.
     */
    static class Builder
    {
        private BluetoothConnectionDetail detail;
        private BluetoothConnectionStatus status;
        private int rssi;
        private NamedBluetoothDevice device;

        public Builder setRssi(int rssi)
        {
            this.rssi = rssi;
            return this;
        }

        public Builder setDetail(BluetoothConnectionDetail detail)
        {
            this.detail = detail;
            return this;
        }

        public Builder setStatus(BluetoothConnectionStatus status)
        {
            this.status = status;
            return this;
        }

        public Builder setDevice(NamedBluetoothDevice device)
        {
            this.device = device;
            return this;
        }

        /**
         * Can be called repeatedly; each call yields a new ScanResult from the Builder's current
         * values.
         */
        public ScanResult build()
        {
            return new ScanResult(this.status, this.detail, this.rssi, this.device);
        }
    }

    /**
     * Takes status before detail, and build() passes its arguments in this order.
     */
    private ScanResult(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int rssi, NamedBluetoothDevice device)
    {
        this.status = status;
        this.detail = detail;
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothConnectionDetail getDetail()
    {
        return detail;
    }

    public NamedBluetoothDevice getDevice()
    {
        return device;
    }

    public int getRssi()
    {
        return rssi;
    }

    public BluetoothConnectionStatus getStatus()
    {
        return status;
    }
}
