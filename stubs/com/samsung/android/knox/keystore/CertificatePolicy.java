package com.samsung.android.knox.keystore;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's CertificatePolicy on a device that has no Knox: policies are recorded in memory and read back.
public class CertificatePolicy {

    private final Map<String, Object> values = new HashMap<>();

    public boolean enableCertificateFailureNotification(boolean enabled) {
        values.put("CertificateFailureNotification", enabled);
        return true;
    }

    public boolean enableCertificateValidationAtInstall(boolean enabled) {
        values.put("CertificateValidationAtInstall", enabled);
        return true;
    }

    public boolean enableOcspCheck(String string, boolean enabled) {
        values.put("OcspCheck" + ":" + string, enabled);
        return true;
    }

    public boolean enableRevocationCheck(String string, boolean enabled) {
        values.put("RevocationCheck" + ":" + string, enabled);
        return true;
    }

    public boolean isCertificateFailureNotificationEnabled() {
        return (Boolean) values.getOrDefault("CertificateFailureNotification", true);
    }

    public boolean isCertificateValidationAtInstallEnabled() {
        return (Boolean) values.getOrDefault("CertificateValidationAtInstall", true);
    }

    public boolean isOcspCheckEnabled(String string) {
        return (Boolean) values.getOrDefault("OcspCheck" + ":" + string, true);
    }

    public boolean isRevocationCheckEnabled(String string) {
        return (Boolean) values.getOrDefault("RevocationCheck" + ":" + string, true);
    }
}
