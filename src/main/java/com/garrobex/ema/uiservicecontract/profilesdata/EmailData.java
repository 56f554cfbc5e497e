/*
 * Stores an email account's username, address and password, set by callers and passed between
 * processes as a Parcel of three strings. writeToParcel writes username, address and password in
 * that order, and the protected constructor reached through CREATOR reads them back the same way.
 * Because all three are strings, a mismatch in order would silently swap values rather than fail.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Parcel;
import android.os.Parcelable;

public class EmailData implements Parcelable {

    private String username;
    private String address;
    private String password;

    public EmailData() {
    }

    /**
     * Reads in the same order as writeToParcel: username, then address, then password.
     */
    protected EmailData(Parcel in) {
        username = in.readString();
        address = in.readString();
        password = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(address);
        dest.writeString(password);
    }

    public static final Creator<EmailData> CREATOR = new Creator<EmailData>() {
        @Override
        public EmailData createFromParcel(Parcel in) {
            return new EmailData(in);
        }

        @Override
        public EmailData[] newArray(int size) {
            return new EmailData[size];
        }
    };
}
