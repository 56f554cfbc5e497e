package com.google.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads and writes nullable Parcelables in AIDL requests and replies: a 0/1 presence flag, then
 * the value.
 */
public final class Codecs {
    public static <T extends Parcelable> T createParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    public static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }
}
