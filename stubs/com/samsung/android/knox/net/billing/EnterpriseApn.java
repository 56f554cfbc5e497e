package com.samsung.android.knox.net.billing;

// Stand-in for the Samsung Knox SDK's EnterpriseApn on a device that has no Knox: an APN with its mobile country
// and network codes.
public class EnterpriseApn {

    private final String apn;
    private final String mcc;
    private final String mnc;

    public EnterpriseApn(String apn, String mcc, String mnc) {
        this.apn = apn;
        this.mcc = mcc;
        this.mnc = mnc;
    }

    @Override
    public String toString() {
        return apn + " (" + mcc + "/" + mnc + ")";
    }
}
