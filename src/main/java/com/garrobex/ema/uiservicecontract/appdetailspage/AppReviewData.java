/*
 * Holds an app's review figures, three flags, a float rating and two counts, and moves them
 * through an Android Parcel. writeToParcel writes the three flags as bytes, then the rating, then
 * reviewCount and helpCount. The private Parcel constructor reads them in that same order, and
 * nothing checks the ranges of the numbers.
 */
package com.garrobex.ema.uiservicecontract.appdetailspage;

import android.os.Parcel;
import android.os.Parcelable;

public class AppReviewData implements Parcelable {

    public static final Creator<AppReviewData> CREATOR = new Creator<AppReviewData>() {
        @Override
        public AppReviewData createFromParcel(Parcel source) {
            return new AppReviewData(source);
        }

        @Override
        public AppReviewData[] newArray(int size) {
            return new AppReviewData[size];
        }
    };

    private boolean verified;
    private boolean liked;
    private boolean recommended;
    /**
     * Stored exactly as set; writeFloat and readFloat keep the value bit for bit, so nothing is
     * rounded in transit.
     */
    private float rating;
    private int reviewCount;
    private int helpCount;

    public AppReviewData() {
    }

    /**
     * Mirrors writeToParcel step for step. For example, a parcel written with rating 4.5,
     * reviewCount 120 and helpCount 7 reads back those same three values only because the float
     * and int reads follow the same sequence.
     */
    private AppReviewData(Parcel source) {
        verified = source.readByte() != 0;
        liked = source.readByte() != 0;
        recommended = source.readByte() != 0;
        rating = source.readFloat();
        reviewCount = source.readInt();
        helpCount = source.readInt();
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setHelpCount(int helpCount) {
        this.helpCount = helpCount;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isRecommended() {
        return recommended;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public int getHelpCount() {
        return helpCount;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public float getRating() {
        return rating;
    }

    /**
     * Any change in this sequence must be repeated in the constructor, since the parcel carries
     * bare values without names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(verified ? (byte) 1 : (byte) 0);
        dest.writeByte(liked ? (byte) 1 : (byte) 0);
        dest.writeByte(recommended ? (byte) 1 : (byte) 0);
        dest.writeFloat(rating);
        dest.writeInt(reviewCount);
        dest.writeInt(helpCount);
    }
}
