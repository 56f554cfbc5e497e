package com.samsung.android.knox.keystore;

import java.util.HashSet;
import java.util.Set;

// Stand-in for the Samsung Knox SDK's ClientCertificateManager on a device that has no Knox: the exempt
// list, the CCM profile and the aliases of the installed certificates are kept in memory.
public class ClientCertificateManager {

    private final Set<String> exemptPackages = new HashSet<>();
    private final Set<String> installedAliases = new HashSet<>();
    private CCMProfile profile = new CCMProfile();

    public boolean addPackageToExemptList(String packageName) {
        exemptPackages.add(packageName);
        return true;
    }

    public boolean removePackageFromExemptList(String packageName) {
        return exemptPackages.remove(packageName);
    }

    public boolean installCertificate(CertificateProfile certificateProfile, byte[] data, String password) {
        return data != null && installedAliases.add(certificateProfile.alias);
    }

    public boolean deleteCertificate(String alias) {
        return installedAliases.remove(alias);
    }

    public CCMProfile getCCMProfile() {
        return profile;
    }

    public boolean setCCMProfile(CCMProfile ccmProfile) {
        profile = ccmProfile;
        return true;
    }
}
