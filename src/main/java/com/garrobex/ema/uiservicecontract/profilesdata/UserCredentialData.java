/*
 * Immutable Parcelable bundle of a username, a password, an integer credential type and a domain,
 * passed between processes. The values are fixed when the object is built, either by the public
 * constructor or by CREATOR reading a Parcel, and there are no setters.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Parcel;
import android.os.Parcelable;

public final class UserCredentialData implements Parcelable {
    private final String username;
    private final String password;
    private final int credentialType;
    private final String domain;

    /**
     * Private, so the only way to turn a Parcel into an instance is CREATOR. It reads username,
     * password, type and domain in the same order that writeToParcel writes them.
     */
    private UserCredentialData(Parcel in) {
        username = in.readString();
        password = in.readString();
        credentialType = in.readInt();
        domain = in.readString();

    }

    /**
     * The arguments map in order to username, password, credentialType and domain. All fields are
     * final, so changing any value needs a new instance.
     */
    public UserCredentialData(String name, String pass, int type, String dom) {
        this.username = name;
        this.password = pass;
        this.credentialType = type;
        this.domain = dom;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public int getCredentialType() {
        return credentialType;
    }

    public String getPassword() {
        return password;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(password);
        dest.writeInt(credentialType);
        dest.writeString(domain);
    }

    public static final Creator<UserCredentialData> CREATOR = new Creator<UserCredentialData>() {

        /**
         *{@inheritDoc}
         */
        @Override
        public UserCredentialData[] newArray(int size) {
            return new UserCredentialData[size];
        }

        /**
         *{@inheritDoc}
         */
        @Override
        public UserCredentialData createFromParcel(Parcel in) {
            return new UserCredentialData(in);
        }
    };
}
