/*
 * Pairs an enabled flag with a string value and moves them across a Parcel, the flag first as one
 * byte and the string second. The protected constructor, invoked by CREATOR, reads them back in
 * that order.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Parcel;
import android.os.Parcelable;

public class Bb2afData implements Parcelable {
    private boolean enabled;
    private String value;

    public Bb2afData() {
    }

    /**
     * Reads the byte first and then the string, matching writeToParcel; any nonzero byte reads as
     * true.
     */
    protected Bb2afData(Parcel in) {
        enabled = in.readByte() != 0;
        value = in.readString();
    }

    public static final Creator<Bb2afData> CREATOR = new Creator<Bb2afData>() {
        @Override
        public Bb2afData createFromParcel(Parcel in) {
            return new Bb2afData(in);
        }

        @Override
        public Bb2afData[] newArray(int size) {
            return new Bb2afData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 1 for true and 0 for false so the constructor's nonzero test restores the flag
        // exactly.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(value);
    }
}
