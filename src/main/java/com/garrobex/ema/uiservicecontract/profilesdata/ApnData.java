/*
 * Carries a name and APN string pair over a Parcel: writeToParcel writes name and then apn, and
 * the protected constructor reached through CREATOR reads them back in the same order.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Parcel;
import android.os.Parcelable;

public class ApnData implements Parcelable {

    private String name;
    private String apn;

    public ApnData() {
    }

    /**
     * Reads the two strings in write order; a null written for either field is read back as null.
     */
    protected ApnData(Parcel in) {
        name = in.readString();
        apn = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setApn(final String apn) {
        this.apn = apn;
    }


    public String getName() {
        return name;
    }

    public String getApn() {
        return apn;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(apn);

    }

    /**
     * CREATOR is the static field the Parcel framework looks up to rebuild instances, including
     * arrays through newArray.
     */
    public static final Creator<ApnData> CREATOR = new Creator<ApnData>() {
        @Override
        public ApnData createFromParcel(Parcel in) {
            return new ApnData(in);
        }

        @Override
        public ApnData[] newArray(int size) {
            return new ApnData[size];
        }
    };
}
