/*
 * Reports whether a certificate is trusted together with a free-form status string. Both are
 * packed into a Parcel as a one-byte flag followed by the string, and the protected constructor
 * unpacks them in the same order through CREATOR.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Parcel;
import android.os.Parcelable;

public class CertStatusData implements Parcelable {

    private boolean trusted;
    private String status;

    public CertStatusData() {
    }

    /**
     * Any nonzero byte becomes true, while writeToParcel only ever writes 1 or 0.
     */
    protected CertStatusData(Parcel in) {
        trusted = in.readByte() != 0;
        status = in.readString();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setTrusted(final boolean trusted) {
        this.trusted = trusted;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag goes before the string, and this order must stay identical to the one in the
        // constructor.
        dest.writeByte((byte) (trusted ? 1 : 0));
        dest.writeString(status);
    }

    public static final Creator<CertStatusData> CREATOR = new Creator<CertStatusData>() {
        @Override
        public CertStatusData createFromParcel(Parcel in) {
            return new CertStatusData(in);
        }

        @Override
        public CertStatusData[] newArray(int size) {
            return new CertStatusData[size];
        }
    };
}
