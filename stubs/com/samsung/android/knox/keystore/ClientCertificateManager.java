package com.samsung.android.knox.keystore;

import java.util.HashSet;
import java.util.Set;

// Stand-in for the Samsung Knox SDK's ClientCertificateManager on a device that has no Knox: the exempt
// list is kept in memory.
public class ClientCertificateManager {

    private final Set<String> exemptPackages = new HashSet<>();

    public boolean addPackageToExemptList(String packageName) {
        exemptPackages.add(packageName);
        return true;
    }

    public boolean removePackageFromExemptList(String packageName) {
        return exemptPackages.remove(packageName);
    }
}
