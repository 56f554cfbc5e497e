/*
 * Compliance record pairing a name with a list of package names, parcelable through CREATOR. The
 * name is written first and the list after it, and the parcel constructor reads them back in that
 * order.
 */
package com.garrobex.emalib.util;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class CompliancePackageInfo extends ComplianceInfo {

    public static final Creator<CompliancePackageInfo> CREATOR = new Creator<CompliancePackageInfo>() {
        @Override
        public CompliancePackageInfo createFromParcel(Parcel in) {
            return new CompliancePackageInfo(in);
        }

        @Override
        public CompliancePackageInfo[] newArray(int size) {
            return new CompliancePackageInfo[size];
        }
    };

    private List<String> packageNames = new ArrayList<>();

    protected CompliancePackageInfo(Parcel p) {
        super(p);
        // The field initializer runs after super(p) and before this line, so the list being filled
        // is a fresh, empty ArrayList.
        p.readStringList(packageNames);
    }

    /**
     * Stores the caller's list reference as is, so the getter and the parcel output reflect any
     * later changes the caller makes to it.
     */
    public CompliancePackageInfo(String complianceName, List<String> packageNames) {
        super(complianceName);
        this.packageNames = packageNames;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<String> getPackageNames() {
        return packageNames;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringList(packageNames);
    }
}
