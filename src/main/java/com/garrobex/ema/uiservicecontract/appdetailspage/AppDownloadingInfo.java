/*
 * Carries an app's download and install progress, two flags and an integer, through an Android
 * Parcel. writeToParcel and the private Parcel constructor both use the order downloading,
 * progress, installing, which differs from the field declaration order.
 */
package com.garrobex.ema.uiservicecontract.appdetailspage;

import android.os.Parcel;
import android.os.Parcelable;

public class AppDownloadingInfo implements Parcelable {

    public static final Creator<AppDownloadingInfo> CREATOR = new Creator<AppDownloadingInfo>() {
        @Override
        public AppDownloadingInfo createFromParcel(Parcel in) {
            return new AppDownloadingInfo(in);
        }

        @Override
        public AppDownloadingInfo[] newArray(int size) {
            return new AppDownloadingInfo[size];
        }
    };

    private boolean downloading;
    private boolean installing;
    /**
     * No range is enforced; whatever int the setter receives is passed through as is.
     */
    private int progress;

    public AppDownloadingInfo() {
    }

    private AppDownloadingInfo(Parcel in) {
        downloading = in.readByte() != 0;
        progress = in.readInt();
        installing = in.readByte() != 0;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the constructor. Moving progress would shift the bytes, so
        // each value would be read into the wrong field.
        dest.writeByte(downloading ? (byte) 1 : (byte) 0);
        dest.writeInt(progress);
        dest.writeByte(installing ? (byte) 1 : (byte) 0);
    }

    public void setInstalling(boolean installing) {
        this.installing = installing;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isInstalling() {
        return installing;
    }

    public boolean isDownloading() {
        return downloading;
    }
}
