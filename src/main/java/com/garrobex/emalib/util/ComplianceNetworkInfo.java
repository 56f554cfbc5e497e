/*
 * Compliance record pairing a name with an address string, parcelable through CREATOR. Both are
 * written and read in the same order, name then address.
 */
package com.garrobex.emalib.util;

import android.os.Parcel;

public class ComplianceNetworkInfo extends ComplianceInfo {
    public static final Creator<ComplianceNetworkInfo> CREATOR = new Creator<ComplianceNetworkInfo>() {
        @Override
        public ComplianceNetworkInfo createFromParcel(Parcel in) {
            return new ComplianceNetworkInfo(in);
        }

        @Override
        public ComplianceNetworkInfo[] newArray(int size) {
            return new ComplianceNetworkInfo[size];
        }
    };

    private final String address;

    /**
     * super(p) consumes the name first, so the next string in the parcel is the address.
     */
    protected ComplianceNetworkInfo(Parcel p) {
        super(p);
        this.address = p.readString();
    }

    public ComplianceNetworkInfo(String complianceName, String address) {
        super(complianceName);
        this.address = address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes the name first, matching the read order of the parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(address);
    }
}
