package com.samsung.android.knox.keystore;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's CertificateProvisioning on a device that has no Knox: certificates
// are kept in memory, each with the bit mask of the keystores that hold it; the store is always ready.
public class CertificateProvisioning {

    private final Map<CertificateInfo, Integer> keystores = new LinkedHashMap<>();

    public boolean installCertificate(String type, byte[] data, String alias, String password, int keystore) {
        Certificate certificate = null;
        try {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
        } catch (CertificateException e) {
            // PKCS12 data is kept by alias only.
        }
        keystores.put(new CertificateInfo(alias, certificate, false), keystore);
        return true;
    }

    public List<CertificateInfo> getCertificates(int keystore) {
        List<CertificateInfo> certificates = new ArrayList<>();
        for (Map.Entry<CertificateInfo, Integer> entry : keystores.entrySet()) {
            if ((entry.getValue() & keystore) != 0) {
                certificates.add(entry.getKey());
            }
        }
        return certificates;
    }

    public boolean uninstall(CertificateInfo certificate, int keystore) {
        Integer held = keystores.get(certificate);
        if (held == null) {
            return false;
        }
        if ((held & ~keystore) == 0) {
            keystores.remove(certificate);
        } else {
            keystores.put(certificate, held & ~keystore);
        }
        return true;
    }

    public int getStoreState() {
        return 1;
    }
}
