package com.samsung.android.knox.keystore;

import java.security.cert.Certificate;

// Stand-in for the Samsung Knox SDK's CertificateInfo on a device that has no Knox: one certificate of a
// keystore, with its alias and whether it came preloaded with the system.
public class CertificateInfo {

    private final String alias;
    private final Certificate certificate;
    private final boolean systemPreloaded;

    public CertificateInfo(String alias, Certificate certificate, boolean systemPreloaded) {
        this.alias = alias;
        this.certificate = certificate;
        this.systemPreloaded = systemPreloaded;
    }

    public String getAlias() {
        return alias;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public boolean getSystemPreloaded() {
        return systemPreloaded;
    }
}
