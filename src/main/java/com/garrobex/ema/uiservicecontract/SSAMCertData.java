/*
 * Immutable pair of a certificate string and an enabled flag that crosses process boundaries as a
 * Parcelable. writeToParcel writes the string and then one byte for the flag, and the protected
 * Parcel constructor reads them back in that same order.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Indicates status of a certificate
 */

public class SSAMCertData implements Parcelable {

    private final String certificate;
    private final boolean enabled;

    protected SSAMCertData(Parcel in) {
        certificate = in.readString();
        // Any nonzero byte counts as true; writeToParcel writes only 1 or 0, so true and false
        // round-trip exactly.
        enabled = in.readByte() != 0;
    }

    public SSAMCertData(String certificate, boolean enabled) {
        this.certificate = certificate;
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getCertificate() {
        return certificate;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(certificate);
        parcel.writeByte((byte) (enabled ? 1:0));
    }

    public static final Creator<SSAMCertData> CREATOR = new Creator<SSAMCertData>() {
        @Override
        public SSAMCertData createFromParcel(Parcel in) {
            return new SSAMCertData(in);
        }

        @Override
        public SSAMCertData[] newArray(int size) {
            return new SSAMCertData[size];
        }
    };
}
