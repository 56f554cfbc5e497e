package com.samsung.android.knox.devicesecurity;

import android.content.ComponentName;

import java.util.HashSet;
import java.util.Set;

// Stand-in for the Samsung Knox SDK's DeviceSecurityPolicy on a device that has no Knox: there is no device to
// wipe, so a wipe request is accepted and does nothing; the device has no Knox serial number or sales code. The
// admins that require device encryption are kept in memory.
public class DeviceSecurityPolicy {

    private final Set<ComponentName> encryptionRequiredBy = new HashSet<>();

    public boolean getRequireDeviceEncryption(ComponentName admin) {
        return encryptionRequiredBy.contains(admin);
    }

    public boolean setRequireDeviceEncryption(ComponentName admin, boolean required) {
        if (required) {
            encryptionRequiredBy.add(admin);
        } else {
            encryptionRequiredBy.remove(admin);
        }
        return true;
    }

    public boolean setEncryptionPermitted(boolean permitted) {
        return true;
    }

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
