package com.samsung.android.knox.keystore;

// Stand-in for the Samsung Knox SDK's CertificateProvisioning on a device that has no Knox.
public class CertificateProvisioning {
}
