/*
 * Carries one application review (title, text, user name, integer rating and last-modified date)
 * between the server type and Android components as a Parcelable. fromType builds it from an
 * ApplicationReviewType and parses the server's timestamp string. writeToParcel and the Parcel
 * constructor move it across intents, so both must keep the same field order.
 */
package com.garrobex.ema.service.core.applications;

import android.os.Parcel;
import android.os.Parcelable;

import com.brarovia.mdm.v1.dto.ApplicationReviewType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logging.ReportLogger;

/**
 * Class represents application review data transfer object.
 */
public class ApplicationReviewDTO implements Parcelable {
    private String text;
    private String title;
    private String userName;
    private int rating;
    private Date lastModified;

    public static final Creator<ApplicationReviewDTO> CREATOR = new Creator<ApplicationReviewDTO>() {
        @Override
        public ApplicationReviewDTO[] newArray(int size) {
            return new ApplicationReviewDTO[size];
        }

        @Override
        public ApplicationReviewDTO createFromParcel(Parcel p) {
            return new ApplicationReviewDTO(p);
        }
    };

    /**
     * Reconstruct object from parcel data, used to transfer data between intent activities.
     * Details: {@link Parcelable}
     *
     * @param p parcel data
     */
    public ApplicationReviewDTO(Parcel p) {
        // Reads fields in the exact order writeToParcel writes them: rating, title, user name,
        // text, then the time as a long.
        rating = p.readInt();
        title = p.readString();
        userName = p.readString();
        text = p.readString();
        long time = p.readLong();
        // -1 is the marker writeToParcel writes for a missing date, so it is read back as null.
        lastModified = time != -1 ? new Date(time) : null;
    }

    public ApplicationReviewDTO() {}

    public static ApplicationReviewDTO fromType(ApplicationReviewType a) {
        final ApplicationReviewDTO result = new ApplicationReviewDTO();
        result.setTitle(a.getTitle());
        result.setRating(a.getRating());
        result.setText(a.getUserName());

        Date lastModifiedDate = null;
        if (a.getLastModified() != null) {
            try {
                // A new formatter is made on each call. The pattern expects milliseconds and a
                // numeric zone offset. A string that does not fit is logged and leaves the date
                // null, and the conversion still returns a result.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
                lastModifiedDate = simpleDateFormat.parse(a.getLastModified());
            } catch (ParseException pe) {
                ReportLogger.getInstance().logException(pe);
            }
        }

        result.setLastModified(lastModifiedDate);
        result.setUserName(a.getText());
        return result;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getUserName() {
        return userName;
    }

    public int getRating() {
        return rating;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    /* Returns the last modified date in text format */
    public String getLastModifiedText() {
        // Returns an empty string when no date is set. Otherwise it formats the date as short
        // month, day and year in the device's default locale.
        return lastModified != null ? new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(lastModified) : "";
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(rating);
        dest.writeString(title);
        dest.writeString(userName);
        dest.writeString(text);
        // A null date is written as -1, the marker the Parcel constructor turns back into null.
        long dateToWrite = -1;
        if (lastModified != null){
            dateToWrite = lastModified.getTime();
        }
        dest.writeLong(dateToWrite);
    }
}
