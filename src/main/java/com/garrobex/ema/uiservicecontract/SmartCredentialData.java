/*
 * Immutable record of one smart credential (its id, name, description and active flag) that
 * travels as a Parcelable. The class is final and the Parcel constructor is private, so CREATOR is
 * the only way to rebuild it from a parcel. The reads there must stay in the exact order
 * writeToParcel writes: three strings, then one flag byte.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Indicates status of a SmartCredential
 */

public final class SmartCredentialData implements Parcelable {

    private final String id;
    private final String credentialName;
    private final String description;
    private final boolean active;

    private SmartCredentialData(Parcel in) {
        id = in.readString();
        credentialName = in.readString();
        description = in.readString();
        active = in.readByte() != 0;
    }

    public SmartCredentialData(String id, String credentialName, String description, boolean active) {
        this.id = id;
        this.credentialName = credentialName;
        this.description = description;
        this.active = active;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isActive() {
        return active;
    }

    public String getCredentialName() {
        return credentialName;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A new field needs its write here and its read at the matching position in the Parcel
        // constructor, or every later value shifts.
        parcel.writeString(id);
        parcel.writeString(credentialName);
        parcel.writeString(description);
        parcel.writeByte((byte) (active ? 1:0));
    }

    public static final Creator<SmartCredentialData> CREATOR = new Creator<SmartCredentialData>() {
        @Override
        public SmartCredentialData createFromParcel(Parcel in) {
            return new SmartCredentialData(in);
        }

        @Override
        public SmartCredentialData[] newArray(int size) {
            return new SmartCredentialData[size];
        }
    };
}
