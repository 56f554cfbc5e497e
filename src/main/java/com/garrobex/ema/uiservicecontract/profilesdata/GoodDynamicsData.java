/*
 * Carries a set of state flags (locked, wiped, offline allowed, encrypted, debug) and an app ID
 * across a Parcel, plus an autoStart flag that stays local to the object. writeToParcel writes the
 * five booleans as single bytes around the appId string. The private Parcel constructor, reached
 * only through CREATOR, reads them in the same order. A copy rebuilt from a Parcel therefore
 * always has autoStart false, whatever the sender set.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Parcel;
import android.os.Parcelable;

public class GoodDynamicsData implements Parcelable {

    private boolean locked;
    private boolean wiped;
    private String appId;
    private boolean allowOffline;
    private boolean encrypted;
    private boolean debug;
    // Not written to or read from the parcel
    private boolean autoStart;

    public GoodDynamicsData() {
    }

    /**
     * Reads locked, wiped, appId, allowOffline, encrypted and debug in that order, while autoStart
     * keeps its default of false.
     */
    private GoodDynamicsData(Parcel in) {
        locked = in.readByte() != 0;
        wiped = in.readByte() != 0;
        appId = in.readString();
        allowOffline = in.readByte() != 0;
        encrypted = in.readByte() != 0;
        debug = in.readByte() != 0;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setAppId(final String appId) {
        this.appId = appId;
    }

    public void setLocked(final boolean locked) {
        this.locked = locked;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isDebug() {
        return debug;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setAllowOffline(final boolean allowOffline) {
        this.allowOffline = allowOffline;
    }

    public boolean isWiped() {
        return wiped;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setEncrypted(final boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isAllowOffline() {
        return allowOffline;
    }

    public void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setWiped(final boolean wiped) {
        this.wiped = wiped;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes two flag bytes, then the appId string, then three more flag bytes, and the
        // constructor depends on this exact layout.
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeByte((byte) (wiped ? 1 : 0));
        dest.writeString(appId);
        dest.writeByte((byte) (allowOffline ? 1 : 0));
        dest.writeByte((byte) (encrypted ? 1 : 0));
        dest.writeByte((byte) (debug ? 1 : 0));

    }

    public static final Creator<GoodDynamicsData> CREATOR = new Creator<GoodDynamicsData>() {
        @Override
        public GoodDynamicsData createFromParcel(Parcel in) {
            return new GoodDynamicsData(in);
        }

        @Override
        public GoodDynamicsData[] newArray(int size) {
            return new GoodDynamicsData[size];
        }
    };
}
