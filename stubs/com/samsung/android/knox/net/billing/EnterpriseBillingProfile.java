package com.samsung.android.knox.net.billing;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the Samsung Knox SDK's EnterpriseBillingProfile on a device that has no Knox: a named billing
// profile and its APNs.
public class EnterpriseBillingProfile {

    private final String profileName;
    private final List<EnterpriseApn> apns = new ArrayList<>();

    public EnterpriseBillingProfile(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileName() {
        return profileName;
    }

    public void addApnsToProfile(List<EnterpriseApn> list) {
        apns.addAll(list);
    }
}
