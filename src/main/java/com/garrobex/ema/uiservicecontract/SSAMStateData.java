/*
 * Immutable holder for one state string, parcelled with a single writeString and read back by the
 * protected constructor that CREATOR calls.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Indicates SSAM state
 */

public class SSAMStateData implements Parcelable {

    private final String state;

    /**
     * Reads the one string that writeToParcel wrote; a null state written there comes back as
     * null.
     */
    protected SSAMStateData(Parcel in) {
        state = in.readString();
    }

    public SSAMStateData(String state) {
        this.state = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getState()
    {
        return state;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(state);
    }

    public static final Creator<SSAMStateData> CREATOR = new Creator<SSAMStateData>() {
        @Override
        public SSAMStateData createFromParcel(Parcel in) {
            return new SSAMStateData(in);
        }

        @Override
        public SSAMStateData[] newArray(int size) {
            return new SSAMStateData[size];
        }
    };
}
