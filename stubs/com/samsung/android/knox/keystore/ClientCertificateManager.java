package com.samsung.android.knox.keystore;

import java.util.ArrayList;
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

    // The SDK takes the profile across its binder, so it keeps a copy, not the caller's object and list.
    public boolean setCCMProfile(CCMProfile ccmProfile) {
        profile = new CCMProfile();
        profile.accessControlMethod = ccmProfile.accessControlMethod;
        profile.packageList = ccmProfile.packageList == null ? null : new ArrayList<>(ccmProfile.packageList);
        profile.whiteListAllPackages = ccmProfile.whiteListAllPackages;
        return true;
    }
}
