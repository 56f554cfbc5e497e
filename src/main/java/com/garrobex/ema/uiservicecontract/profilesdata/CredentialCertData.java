/*
 * Holds a credential certificate's alias, key length and password, each settable on its own, and
 * moves them across a Parcel as string, int, string. writeToParcel and the protected Parcel
 * constructor behind CREATOR must keep that exact sequence, because the Parcel carries no field
 * names.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Parcel;
import android.os.Parcelable;

public class CredentialCertData implements Parcelable {

    private String alias;
    /**
     * Defaults to 0 when unset, and no range is checked here or when parceling.
     */
    private int keyLength;
    private String password;

    public CredentialCertData() {
    }

    /**
     * The int sits between the two strings, so reordering these reads would read the int's bytes
     * as string data and misalign everything after it.
     */
    protected CredentialCertData(Parcel in) {
        alias = in.readString();
        keyLength = in.readInt();
        password = in.readString();
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setKeyLength(final int keyLength) {
        this.keyLength = keyLength;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getAlias() {
        return alias;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(alias);
        dest.writeInt(keyLength);
        dest.writeString(password);
    }

    public static final Creator<CredentialCertData> CREATOR =
            new Creator<CredentialCertData>() {
                @Override
                public CredentialCertData createFromParcel(Parcel in) {
                    return new CredentialCertData(in);
                }

                @Override
                public CredentialCertData[] newArray(int size) {
                    return new CredentialCertData[size];
                }
            };
}
