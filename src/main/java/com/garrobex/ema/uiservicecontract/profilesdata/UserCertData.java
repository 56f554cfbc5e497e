/*
 * Holds a certificate alias and an integer certificate type so they can pass between processes as
 * a Parcelable. writeToParcel and the Parcel constructor, which CREATOR reaches, must agree on the
 * order: the string first, then the int.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Parcel;
import android.os.Parcelable;

public class UserCertData implements Parcelable {
    private String certAlias;
    private int certType;

    public UserCertData() {
    }

    /**
     * The int follows the string in the parcel, so reading them in another order would misread the
     * stream. An instance built with the no-argument constructor instead has a null alias and a
     * certType of 0.
     */
    protected UserCertData(Parcel in) {
        certAlias = in.readString();
        certType = in.readInt();
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias;
    }

    public void setCertType(int certType) {
        this.certType = certType;
    }

    public String getCertAlias() {
        return certAlias;
    }

    public int getCertType() {
        return certType;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(certAlias);
        dest.writeInt(certType);
    }

    public static final Creator<UserCertData> CREATOR = new Creator<UserCertData>() {

        /**
         *{@inheritDoc}
         */
        @Override
        public UserCertData[] newArray(int size) {
            return new UserCertData[size];
        }

        /**
         *{@inheritDoc}
         */
        @Override
        public UserCertData createFromParcel(Parcel in) {
            return new UserCertData(in);
        }
    };
}
