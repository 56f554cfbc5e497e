package com.samsung.android.knox;

// Stand-in for the Samsung Knox SDK's AppIdentity on a device that has no Knox: names an application by package
// and, optionally, its signature (as hex text).
public class AppIdentity {

    private String packageName;

    public AppIdentity() {
    }

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
