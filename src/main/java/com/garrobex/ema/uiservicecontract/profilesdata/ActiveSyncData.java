/*
 * Holds an ActiveSync account setup (server, username, password, and flags for contacts sync,
 * calendar sync and enabled) so it can be passed between processes as a Parcel. Callers fill it
 * with setters, and writeToParcel emits the six fields in a fixed order. The protected Parcel
 * constructor, used by CREATOR, reads them back in exactly that order. Booleans travel as single
 * bytes and strings as Parcel strings, so a null string comes back as null.
 */
package com.garrobex.ema.uiservicecontract.profilesdata;

import android.os.Parcel;
import android.os.Parcelable;

public class ActiveSyncData implements Parcelable {

    private boolean syncContacts;
    private String server;
    private boolean calendarSync;
    private String username;
    private String password;
    private boolean enabled;

    public ActiveSyncData() {
    }

    /**
     * The read order (contacts byte, server, calendar byte, username, password, enabled byte)
     * mirrors writeToParcel, so adding a field means changing both methods in step.
     */
    protected ActiveSyncData(Parcel in) {
        syncContacts = in.readByte() != 0;
        server = in.readString();
        calendarSync = in.readByte() != 0;
        username = in.readString();
        password = in.readString();
        enabled = in.readByte() != 0;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setServer(final String server) {
        this.server = server;
    }

    public boolean isCalendarSync() {
        return calendarSync;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setSyncContacts(final boolean syncContacts) {
        this.syncContacts = syncContacts;
    }

    public boolean isSyncContacts() {
        return syncContacts;
    }

    public String getPassword() {
        return password;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getServer() {
        return server;
    }

    public void setCalendarSync(final boolean calendarSync) {
        this.calendarSync = calendarSync;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Each boolean is written as byte 1 or 0, and the constructor treats any nonzero byte as true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (syncContacts ? 1 : 0));
        dest.writeString(server);
        dest.writeByte((byte) (calendarSync ? 1 : 0));
        dest.writeString(username);
        dest.writeString(password);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    public static final Creator<ActiveSyncData> CREATOR = new Creator<ActiveSyncData>() {
        @Override
        public ActiveSyncData createFromParcel(Parcel in) {
            return new ActiveSyncData(in);
        }

        @Override
        public ActiveSyncData[] newArray(int size) {
            return new ActiveSyncData[size];
        }
    };
}
