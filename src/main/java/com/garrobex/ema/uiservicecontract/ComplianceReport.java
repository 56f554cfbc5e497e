/*
 * Pairs an overall compliance flag with the list of items behind it. It is parcelled as a flag
 * byte followed by a typed list of ComplianceReportItem, read back in the same order.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

@SuppressWarnings("unused")
public final class ComplianceReport implements Parcelable {
    public static final Creator<ComplianceReport> CREATOR = new Creator<ComplianceReport>() {
        @Override
        public ComplianceReport createFromParcel(Parcel in) {
            return new ComplianceReport(in);
        }

        @Override
        public ComplianceReport[] newArray(int size) {
            return new ComplianceReport[size];
        }
    };
    private final boolean compliant;
    private final List<ComplianceReportItem> items;

    private ComplianceReport(final Parcel in) {
        compliant = in.readByte() != 0;
        // Rebuilds each element with ComplianceReportItem.CREATOR. A list written as null reads
        // back as null, not as an empty list.
        items = in.createTypedArrayList(ComplianceReportItem.CREATOR);
    }

    public ComplianceReport(final boolean compliant,
                            final List<ComplianceReportItem> items) {
        this.compliant = compliant;
        // Keeps the caller's list reference, so later changes to that list show through getItems.
        this.items = items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isCompliant() {
        return compliant;
    }

    public List<ComplianceReportItem> getItems() {
        return items;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (compliant ? 1 : 0));
        dest.writeTypedList(items);
    }
}
