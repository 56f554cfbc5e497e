/*
 * Holds the expandable details section of an app page and passes it through an Android Parcel. It
 * carries a title, a summary, a list of screenshot bitmaps and an expanded flag. writeToParcel and
 * the private Parcel constructor handle these four items in the same order.
 */
package com.garrobex.ema.uiservicecontract.appdetailspage;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AppDetails implements Parcelable {

    public static final Creator<AppDetails> CREATOR = new Creator<AppDetails>() {
        @Override
        public AppDetails createFromParcel(Parcel source) {
            return new AppDetails(source);
        }

        @Override
        public AppDetails[] newArray(int size) {
            return new AppDetails[size];
        }
    };

    private String title;
    private String summary;
    private ArrayList<Bitmap> screenshots;
    private boolean expanded;

    public AppDetails() {
    }

    private AppDetails(Parcel source) {
        title = source.readString();
        summary = source.readString();
        // createTypedArrayList pairs with writeTypedList: it reads a count and then each bitmap
        // through Bitmap.CREATOR, and yields null when a null list was written.
        screenshots = source.createTypedArrayList(Bitmap.CREATOR);
        expanded = source.readByte() != 0;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setScreenshots(ArrayList<Bitmap> screenshots) {
        this.screenshots = screenshots;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(summary);
        // Writes only the bitmap contents, without class names, so the reader must already know
        // the element type.
        dest.writeTypedList(screenshots);
        dest.writeByte(expanded ? (byte) 1 : (byte) 0);
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public String getSummary() {
        return summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<Bitmap> getScreenshots() {
        return screenshots;
    }
}
