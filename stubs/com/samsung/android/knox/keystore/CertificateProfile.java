package com.samsung.android.knox.keystore;

import java.util.List;

// Stand-in for the Samsung Knox SDK's CertificateProfile on a device that has no Knox: how an installed
// certificate may be used.
public class CertificateProfile {
    public String alias;
    public boolean allowAllPackages;
    public boolean allowWiFi;
    public boolean isCSRResponse;
    public List<String> packageList;
}
