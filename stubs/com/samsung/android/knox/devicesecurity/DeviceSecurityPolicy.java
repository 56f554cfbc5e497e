package com.samsung.android.knox.devicesecurity;

// Stand-in for the Samsung Knox SDK's DeviceSecurityPolicy on a device that has no Knox: there is no device to
// wipe, so a wipe request is accepted and does nothing; the device has no Knox serial number or sales code.
public class DeviceSecurityPolicy {

    public boolean wipeDevice(int flags) {
        return true;
    }

    public String getSerialNumber() {
        return null;
    }

    public String getSalesCode() {
        return null;
    }
}
