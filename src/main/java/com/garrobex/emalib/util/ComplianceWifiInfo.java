/*
 * Compliance record pairing a name with a Wi-Fi SSID, parcelable through CREATOR. The name goes
 * into the parcel before the SSID, and the parcel constructor reads them in that order.
 */
package com.garrobex.emalib.util;

import android.os.Parcel;

public class ComplianceWifiInfo extends ComplianceInfo {
    public static final Creator<ComplianceWifiInfo> CREATOR = new Creator<ComplianceWifiInfo>() {
        @Override
        public ComplianceWifiInfo createFromParcel(Parcel in) {
            return new ComplianceWifiInfo(in);
        }

        @Override
        public ComplianceWifiInfo[] newArray(int size) {
            return new ComplianceWifiInfo[size];
        }
    };

    private final String ssid;

    /**
     * super(p) reads the name first, so the following string is the SSID.
     */
    protected ComplianceWifiInfo(Parcel p) {
        super(p);
        this.ssid = p.readString();
    }

    public ComplianceWifiInfo(String complianceName, String ssid) {
        super(complianceName);
        this.ssid = ssid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSsid() {
        return ssid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the name through the superclass before the SSID, matching the read order above.
        super.writeToParcel(dest, flags);
        dest.writeString(ssid);
    }
}
