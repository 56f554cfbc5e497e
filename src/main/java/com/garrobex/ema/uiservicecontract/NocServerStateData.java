/*
 * Wraps a single server state string so it can be passed as a Parcelable. That string is the only
 * parcel content: writeToParcel writes it and the private constructor reads it back from the same
 * position.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Indicates server state
 */
public class NocServerStateData implements Parcelable {

    /**
     * May be null. Parcel.writeString and readString carry a null through, so an unset state
     * arrives as null.
     */
    private String serverState;

    public NocServerStateData()
    {
    }

    private NocServerStateData(Parcel in)
    {
        serverState = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setServerState(String a_serverState)
    {
        serverState = a_serverState;
    }

    public String getServerState()
    {
        return serverState;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(serverState);
    }

    public static final transient Parcelable.Creator<NocServerStateData> CREATOR = new Parcelable.Creator<NocServerStateData>()
    {

        @Override
        public NocServerStateData[] newArray(int i) {
            return new NocServerStateData[i];
        }

        @Override
        public NocServerStateData createFromParcel(Parcel parcel) {
            return new NocServerStateData(parcel);
        }
    };
}
