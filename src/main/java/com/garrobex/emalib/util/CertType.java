/*
 * Marks a certificate as CA or user and lets it travel in an Android Parcel. Only the enum ordinal
 * is written, and CREATOR reads it back as an index into values().
 */
package com.garrobex.emalib.util;

import android.os.Parcel;
import android.os.Parcelable;

public enum CertType implements Parcelable {
    CA, USER;

    /**
     * Reordering or inserting constants changes what a previously written ordinal reads back as.
     */
    public static final Creator<CertType> CREATOR = new Creator<CertType>() {
        @Override
        public CertType createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        @Override
        public CertType[] newArray(int size) {
            return new CertType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }
}
