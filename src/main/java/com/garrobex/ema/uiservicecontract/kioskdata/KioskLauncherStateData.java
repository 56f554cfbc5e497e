/*
 * Holds the kiosk launcher's enabled switch and its list of app entries, filled through setters
 * and sent over a Parcel. The boolean travels as one byte (1 or 0), followed by the typed list.
 * The private constructor reads them back in that order, using KioskAppDetails.CREATOR for each
 * element.
 */
package com.garrobex.ema.uiservicecontract.kioskdata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class KioskLauncherStateData implements Parcelable {

    private boolean enabled;
    private List<KioskAppDetails> apps;

    public KioskLauncherStateData() {
    }

    private KioskLauncherStateData(Parcel in) {
        // Any nonzero byte reads as true, which matches the 1 or 0 byte written in writeToParcel.
        enabled = in.readByte() != 0;
        apps = in.createTypedArrayList(KioskAppDetails.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setApps(final List<KioskAppDetails> apps) {
        this.apps = apps;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<KioskAppDetails> getApps() {
        return apps;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (enabled ? 1 : 0));
        // writeTypedList writes the element count and then each entry. A null list is written as
        // -1 and comes back from createTypedArrayList as null, not as an empty list.
        dest.writeTypedList(apps);
    }

    public static final Creator<KioskLauncherStateData> CREATOR =
            new Creator<KioskLauncherStateData>() {
                @Override
                public KioskLauncherStateData createFromParcel(Parcel in) {
                    return new KioskLauncherStateData(in);
                }

                @Override
                public KioskLauncherStateData[] newArray(int size) {
                    return new KioskLauncherStateData[size];
                }
            };
}
