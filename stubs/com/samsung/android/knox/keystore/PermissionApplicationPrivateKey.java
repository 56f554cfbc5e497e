package com.samsung.android.knox.keystore;

// Stand-in for the Samsung Knox SDK's PermissionApplicationPrivateKey on a device that has no Knox.
public class PermissionApplicationPrivateKey {
}
