/*
 * Carries one kiosk app entry (package name, label and icon bitmap) across a Parcel. writeToParcel
 * writes the two strings and then the bitmap. The private Parcel constructor, reached only through
 * CREATOR, reads them back in the same order and picks its bitmap read call by API level.
 */
package com.garrobex.ema.uiservicecontract.kioskdata;

import util.PlatformCompat;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public class KioskAppDetails implements Parcelable {

    private String packageName;
    private String label;
    private Bitmap icon;

    /**
     * Reads the fields in the order writeToParcel wrote them, so swapping any two reads would
     * misalign the rest of the stream.
     */
    private KioskAppDetails(Parcel in) {
        packageName = in.readString();
        label = in.readString();
        // The typed readParcelable overload exists from API 33 on
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            icon = in.readParcelable(Bitmap.class.getClassLoader(), Bitmap.class);
        } else {
            // Below API 33 the read goes through PlatformCompat with only a class loader, so the
            // result has to be cast to Bitmap.
            icon = (Bitmap) PlatformCompat.readParcelable(in, Bitmap.class.getClassLoader());
        }
    }

    public KioskAppDetails(final String packageName, final String label,
            final Bitmap icon) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public Bitmap getIcon() {
        return icon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(label);
        // The bitmap goes last through writeParcelable, which tags it with its class so the
        // constructor's readParcelable can rebuild it; flags is passed on unchanged.
        dest.writeParcelable(icon, flags);
    }

    public static final Creator<KioskAppDetails> CREATOR =
            new Creator<KioskAppDetails>() {
                @Override
                public KioskAppDetails createFromParcel(Parcel in) {
                    return new KioskAppDetails(in);
                }

                @Override
                public KioskAppDetails[] newArray(int size) {
                    return new KioskAppDetails[size];
                }
            };
}
