/*
 * Bundles the three parts of an app details page into one Parcelable, so the page state can be
 * sent or saved as a single object. The parts are the app entry, its details section and its
 * review figures. Each part is written as a nested Parcelable and read back in the same order.
 * Reading uses the class-typed call on newer releases and PlatformCompat before that.
 */
package com.garrobex.ema.uiservicecontract.appdetailspage;

import util.PlatformCompat;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public class AppDetailsPageStateData implements Parcelable {

    public static final Creator<AppDetailsPageStateData> CREATOR = new Creator<AppDetailsPageStateData>() {
        @Override
        public AppDetailsPageStateData createFromParcel(Parcel source) {
            return new AppDetailsPageStateData(source);
        }

        @Override
        public AppDetailsPageStateData[] newArray(int size) {
            return new AppDetailsPageStateData[size];
        }
    };

    /**
     * These fields are public and unguarded, and any of the three may be null. A null part is
     * written as a null marker and read back as null.
     */
    public AppData appData;
    public AppDetails appDetails;
    public AppReviewData reviewData;

    public AppDetailsPageStateData() {

    }

    private AppDetailsPageStateData(Parcel in) {
        // The class-typed readParcelable exists only from API 33 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appData = in.readParcelable(AppData.class.getClassLoader(), AppData.class);
            appDetails = in.readParcelable(AppDetails.class.getClassLoader(), AppDetails.class);
            reviewData = in.readParcelable(AppReviewData.class.getClassLoader(), AppReviewData.class);
        } else {
            appData = (AppData) PlatformCompat.readParcelable(in, AppData.class.getClassLoader());
            appDetails = (AppDetails) PlatformCompat.readParcelable(in, AppDetails.class.getClassLoader());
            reviewData = (AppReviewData) PlatformCompat.readParcelable(in, AppReviewData.class.getClassLoader());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order appData, appDetails, reviewData must match both branches of the constructor,
        // since each nested read consumes the next class name and body.
        dest.writeParcelable(appData, flags);
        dest.writeParcelable(appDetails, flags);
        dest.writeParcelable(reviewData, flags);
    }
}
