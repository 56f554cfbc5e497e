/*
 * Holds location settings (tracking, source, high accuracy, locked) together with an
 * AcceptanceState, and parcels them field by field. The state travels as its enum ordinal. Because
 * the protected constructor maps -1 to NON_EXIST, a null state comes back as NON_EXIST rather than
 * null.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationData implements Parcelable {

    private boolean tracking;
    private String source;
    private boolean locked;
    private boolean highAccuracy;
    private AcceptanceState state;

    public LocationData() {
    }

    protected LocationData(Parcel in) {
        tracking = in.readByte() != 0;
        source = in.readString();
        highAccuracy = in.readByte() != 0;
        // The reads go tracking, source, highAccuracy, state, locked, which matches writeToParcel
        // even though the fields are declared in a different order. Any int other than -1 must be
        // a valid ordinal from 0 to 2, or values()[value] throws ArrayIndexOutOfBoundsException.
        int value = in.readInt();
        // -1 is written for a null state
        state = (value == -1) ? AcceptanceState.NON_EXIST : AcceptanceState.values()[value];
        locked = in.readByte() != 0;
    }

    public void setHighAccuracy(final boolean highAccuracy) {
        this.highAccuracy = highAccuracy;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public void setLocked(final boolean locked) {
        this.locked = locked;
    }

    public boolean isHighAccuracy() {
        return highAccuracy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setTracking(final boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isTracking() {
        return tracking;
    }

    public String getSource() {
        return source;
    }

    public void setState(final AcceptanceState state) {
        this.state = state;
    }

    public AcceptanceState getState() {
        return state;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeByte((byte) (tracking ? 1 : 0));
        dest.writeString(source);
        dest.writeByte((byte) (highAccuracy ? 1 : 0));
        // For example, ACCEPTED is the third constant, so it is sent as 2, and the reader's
        // values()[2] gives ACCEPTED again.
        dest.writeInt((state == null) ? -1 : state.ordinal());
        dest.writeByte((byte) (locked ? 1 : 0));
    }

    public static final Creator<LocationData> CREATOR = new Creator<LocationData>() {
        @Override
        public LocationData createFromParcel(Parcel in) {
            return new LocationData(in);
        }

        @Override
        public LocationData[] newArray(int size) {
            return new LocationData[size];
        }
    };

    /**
     * The constant order is part of the Parcel format, because writeToParcel sends ordinal();
     * reordering or inserting constants changes what a received number means.
     */
    public enum AcceptanceState {
        NON_EXIST, UNKNOWN, ACCEPTED
    }
}
