package com.samsung.android.knox.keystore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Stand-in for the Samsung Knox SDK's CertificatePolicy on a device that has no Knox: policies and the applications'
// private key grants are recorded in memory and read back.
public class CertificatePolicy {

    private final Map<String, Object> values = new HashMap<>();
    private final Set<PermissionApplicationPrivateKey> privateKeyGrants = new HashSet<>();

    public boolean addPermissionApplicationPrivateKey(PermissionApplicationPrivateKey key) {
        privateKeyGrants.add(key);
        return true;
    }

    public boolean removePermissionApplicationPrivateKey(PermissionApplicationPrivateKey key) {
        return privateKeyGrants.remove(key);
    }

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
        return (Boolean) values.getOrDefault("CertificateFailureNotification", false);
    }

    public boolean isCertificateValidationAtInstallEnabled() {
        return (Boolean) values.getOrDefault("CertificateValidationAtInstall", false);
    }

    public boolean isOcspCheckEnabled(String string) {
        return (Boolean) values.getOrDefault("OcspCheck" + ":" + string, false);
    }

    public boolean isRevocationCheckEnabled(String string) {
        return (Boolean) values.getOrDefault("RevocationCheck" + ":" + string, false);
    }
}
