package com.samsung.android.knox.deviceinfo;

// Stand-in for the Samsung Knox SDK's DeviceInventory on a device that has no Knox.
public class DeviceInventory {
}
