/*
 * Wraps a Wi-Fi network's SSID, password and security type, the type held as a string, for passing
 * between processes as a Parcelable. Setters fill it, writeToParcel flattens it, and CREATOR
 * restores it through the Parcel constructor.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Parcel;
import android.os.Parcelable;

public class WiFiData implements Parcelable {
    private String ssid;
    private String password;
    private String securityType;

    public WiFiData() {
    }

    /**
     * Reads the three strings as ssid, password and then securityType, the same order that
     * writeToParcel uses. Because all three are strings, reordering just one side would swap the
     * values without any error.
     */
    protected WiFiData(Parcel in) {
        ssid = in.readString();
        password = in.readString();
        securityType = in.readString();
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public String getSecurityType() {
        return securityType;
    }

    public String getSsid() {
        return ssid;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(password);
        dest.writeString(securityType);
    }

    public static final Creator<WiFiData> CREATOR = new Creator<WiFiData>() {
        /**
         *{@inheritDoc}
         */
        @Override
        public WiFiData[] newArray(int size) {
            return new WiFiData[size];
        }

        /**
         *{@inheritDoc}
         */
        @Override
        public WiFiData createFromParcel(Parcel in) {
            return new WiFiData(in);
        }
    };
}
