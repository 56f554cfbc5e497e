/*
 * Carries a VPN profile name and a server address between processes as a Parcelable. Callers fill
 * it through the setters, writeToParcel flattens it, and CREATOR rebuilds it on the receiving side
 * through the Parcel constructor.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Parcel;
import android.os.Parcelable;

public class VpnData implements Parcelable {
    private String profileName;
    private String serverAddress;

    public VpnData() {
    }

    /**
     * Reads profileName before serverAddress, matching writeToParcel. A field that was null when
     * written with writeString comes back as null, so getters can return null after a round trip.
     */
    protected VpnData(Parcel in) {
        profileName = in.readString();
        serverAddress = in.readString();
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getProfileName() {
        return profileName;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(profileName);
        dest.writeString(serverAddress);
    }

    public static final Creator<VpnData> CREATOR = new Creator<VpnData>() {
        /**
         *{@inheritDoc}
         */
        @Override
        public VpnData[] newArray(int size) {
            return new VpnData[size];
        }

        /**
         *{@inheritDoc}
         */
        @Override
        public VpnData createFromParcel(Parcel in) {
            return new VpnData(in);
        }
    };
}
