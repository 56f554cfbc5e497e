/*
 * Pairs an enabled flag with a mode string and carries them over a Parcel as one byte and then one
 * string. The protected constructor behind CREATOR reads them back in the same order, and
 * ProfilesStateData nests it through writeParcelable.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Parcel;
import android.os.Parcelable;

public class ProtectionData implements Parcelable {


    private boolean enabled;
    private String mode;

    public ProtectionData() {
    }

    /**
     * Reads the byte first and then mode; a nonzero byte means enabled.
     */
    protected ProtectionData(Parcel in) {
        enabled = in.readByte() != 0;
        mode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setMode(final String mode) {
        this.mode = mode;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getMode() {
        return mode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 1 or 0 so the constructor's nonzero check restores the flag exactly.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(mode);
    }

    public static final Creator<ProtectionData> CREATOR = new Creator<ProtectionData>() {
        @Override
        public ProtectionData createFromParcel(Parcel in) {
            return new ProtectionData(in);
        }

        @Override
        public ProtectionData[] newArray(int size) {
            return new ProtectionData[size];
        }
    };
}
