package com.samsung.android.knox.keystore;

import java.util.List;

// Stand-in for the Samsung Knox SDK's CCMProfile on a device that has no Knox: which packages may use the client
// certificate manager, and how access is controlled.
public class CCMProfile {

    public enum AccessControlMethod {
        LOCK_STATE
    }

    public AccessControlMethod accessControlMethod;
    public List<String> packageList;
    public boolean whiteListAllPackages;
}
