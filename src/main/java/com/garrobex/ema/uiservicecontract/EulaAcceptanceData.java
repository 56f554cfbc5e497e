/*
 * Carries a single acceptance flag across processes. It is parcelled as one byte of 1 or 0, which
 * the private Parcel constructor turns back into a boolean.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public final class EulaAcceptanceData implements Parcelable {
    public static final Creator<EulaAcceptanceData> CREATOR = new Creator<EulaAcceptanceData>() {
        @Override
        public EulaAcceptanceData createFromParcel(Parcel in) {
            return new EulaAcceptanceData(in);
        }

        @Override
        public EulaAcceptanceData[] newArray(int size) {
            return new EulaAcceptanceData[size];
        }
    };
    private final boolean accepted;

    private EulaAcceptanceData(final Parcel in) {
        // Any non-zero byte reads as accepted.
        accepted = in.readByte() != 0;
    }

    public EulaAcceptanceData(final boolean accepted) {
        this.accepted = accepted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isAccepted() {
        return accepted;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 1 for accepted and 0 otherwise; this is the only value in the parcel.
        dest.writeByte((byte) (accepted ? 1 : 0));
    }
}
