/*
 * Describes a CA certificate by alias and a validity length in days, and serializes both over a
 * Parcel. The alias string goes first and the 32-bit int second, and the protected constructor
 * reads them back in the same order through CREATOR.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Parcel;
import android.os.Parcelable;

public class CaCertData implements Parcelable {

    private String alias;
    /**
     * Defaults to 0 when never set; the value is carried through the Parcel unchanged, with no
     * range check, so negative numbers pass as they are.
     */
    private int validityDays;

    public CaCertData() {}

    /**
     * Reads the string and then the int, mirroring writeToParcel; reading the int first would
     * misread the stream.
     */
    protected CaCertData(Parcel in) {
        alias = in.readString();
        validityDays = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public void setValidityDays(final int validityDays) {
        this.validityDays = validityDays;
    }

    public String getAlias() {
        return alias;
    }

    public int getValidityDays() {
        return validityDays;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(alias);
        dest.writeInt(validityDays);
    }

    public static final Creator<CaCertData> CREATOR = new Creator<CaCertData>() {
        @Override
        public CaCertData createFromParcel(Parcel in) {
            return new CaCertData(in);
        }

        @Override
        public CaCertData[] newArray(int size) {
            return new CaCertData[size];
        }
    };
}
